package com.peldatec.client.repository;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.modules.RepositoryUtil;
import com.dortevia.util.logging.FBLogger;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A centralized place for getting and listening for data changes.
 */
public class ObjectRepository extends RepositoryUtil {

  private static final Logger LOGGER = FBLogger.getLogger(ObjectRepository.class);
  /**
   * Minimum gap in milliseconds between repeat requests for the same source.
   */
  public static final int WAIT_LENGTH = 1000;

  private HashMap<Object, ObjectSource> sources = new HashMap<>();
  private UpdateRequestManager manager;

  public ObjectRepository(UpdateRequestManager manager) {
    setManager(manager);
  }

  public boolean handleEvent(EVEvent evt) {
    String destMod = evt.getDestination().getModule();
    if (destMod == null) {
      return false;
    }

    if (!destMod.equals("objectRepository")) {
      return false;
    }

    String handler = evt.getDestination().getHandler();

    // A record change refreshes every source tied to that record ID, subject to the WAIT_LENGTH
    // throttle.
    if (handler.equals("repositoryUpdate")) {

      int recordID = evt.getInt("recordID");
      for (Map.Entry<Object, ObjectSource> entry : sources.entrySet()) {
        ObjectSource source = entry.getValue();
        if (source.getRecordID() == recordID) {
          requestUpdate(source);
        }
      }
    } else if (handler.equals("loadObject")) {
      Object data = evt.get("repositoryData");
      Integer id = evt.getIntValue("objectID");
      if (id != null) {
        ObjectSource source = sources.get(id);
        // Null data is ignored, so a load cannot clear a source; use purgeAll for that.
        if ((source != null) && (data != null)) {
          source.setData(data);
        }
      }
    }

    return true;
  }

  /**
   * Register a source for an object that should be pulled by the module client when needed.
   *
   * @param source Encapsulate data represents the source being registered.
   */
  public void registerSource(ObjectSource source) {
    // Replaces any source already registered under the same ID, along with its listeners.
    sources.put(source.getObjectID(), source);
  }

  /**
   * Register a source for an object that should be pulled by the module client when needed.
   *
   * @param objectID Name of the object being held in the repository. This must match the id when
   * calling addChangeListener().
   */
  public final void registerSource(int objectID, int recordID, String moduleName, String handlerName) {
    registerSource(new ObjectSource(objectID, recordID, moduleName, handlerName));
  }

  public ObjectSource getSource(int id) {
    return sources.get(id);
  }

  /**
   * Add a change listener that is notified when the data corresponding to the given objectID has
   * changed. A source must have already been registered before that source can be listened to.
   *
   * @param objectID Name of the object who's data should be listen to.
   * @param listener The listener who should be notified when the data has changed.
   */
  public void addChangeListener(int objectID, DataChangeListener listener) {
    ObjectSource source = sources.get(objectID);
    if (source == null) {
      // source isn't registered!
      LOGGER.log(Level.WARN, "Tried to add a listener for an unknown source.  "
          + "Call registerSource() first.  objectID: " + objectID + " listener: " + listener);
      return;
    }
    source.addChangeListener(listener);

    // tell listener that data has changed or request it is needed and not
    // already pending
    if (source.getData() == null) {
      requestUpdate(source);
    } else {
      listener.dataChanged();
    }
  }

  /**
   * Remove a change listener that is notified when the data corresponding to the given objectID has
   * changed.
   *
   * @param objectID Name of the object who the listener is listing for.
   * @param listener The listener who shouldn't listen to updates anymore.
   */
  public void removeChangeListener(int objectID, DataChangeListener listener) {
    ObjectSource source = sources.get(objectID);
    if (source == null) {
      return;
    }
    source.removeChangeListener(listener);
  }

  /**
   * Get the data for an objectID; if no data is held yet, it is requested and waited for.
   */
  public Object getData(int objectID) {
    ObjectSource source = sources.get(objectID);
    if (source == null) {
      return null;
    } else {
      Object o = source.getData();
      if (o == null) {
        // Blocks until the manager answers; the result can still be null if the reply held none.
        requestAndWait(source);
        o = source.getData();
      }
      return o;
    }
  }

  /**
   * Get the data for an objectID; if no data is held yet, it is requested and waited for. Encoded
   * data is decoded as well, and the decoded object is stored back in the source.
   *
   * @throws java.io.IOException When the data could not be decoded.
   */
  public Object getDecodedData(int objectID) throws IOException {
    ObjectSource source = sources.get(objectID);
    if (source == null) {
      return null;
    } else {
      Object o = source.getData();
      if (o == null) {
        requestAndWait(source);
        o = source.getData();
      }
      if (o instanceof byte[]) {
        // Decodes with the event encoder and stores the result, so later callers get the decoded
        // object without decoding again.
        o = EVEventImpl.getEncoder().decodeObject((byte[]) o);
        source.setData(o);
      }
      return o;
    }
  }

  private void requestAndWait(ObjectSource source) {
    manager.sendAndWaitRequest(source);
  }

  private void requestUpdate(ObjectSource source) {
    long thisTime = System.currentTimeMillis();
    long lastTime = source.getTimeOfLastRequest();
    // don't request same data continuously
    if ((lastTime != -1) && (thisTime - lastTime < WAIT_LENGTH)) {
      return;
    }
    manager.sendRequest(source);
  }

  public UpdateRequestManager getManager() {
    return manager;
  }

  public void setManager(UpdateRequestManager manager) {
    this.manager = manager;
  }

  public void refreshAll() {
    for (Map.Entry<Object, ObjectSource> objectObjectSourceEntry : sources.entrySet()) {
      ObjectSource source = objectObjectSourceEntry.getValue();
      requestUpdate(source);
    }
  }

  public void purgeAll() {
    for (Map.Entry<Object, ObjectSource> objectObjectSourceEntry : sources.entrySet()) {
      ObjectSource source = objectObjectSourceEntry.getValue();
      // Each source notifies its listeners with null data.
      source.setData(null);
    }
  }

  public void printStats(PrintStream ps) {
    int sourceCount = 0;
    int listenerCount = 0;
    for (Map.Entry<Object, ObjectSource> objectObjectSourceEntry : sources.entrySet()) {
      sourceCount++;
      ObjectSource source = objectObjectSourceEntry.getValue();
      listenerCount += source.getListenerCount();
    }
    ps.println(
        "### ObjectRepository contains " + sourceCount + " sources and " + listenerCount + " listeners. ###");
  }
}
