package com.peldatec.client.repository;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.modules.RepositoryUtil;
import com.dortevia.util.logging.FBLogger;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches single objects keyed by object ID and reloads them on server notices, throttled per
 * source.
 */
public class ObjectRepository extends RepositoryUtil {
	/**
	 * Minimum time in milliseconds between two update requests for the same
	 * source.
	 */
	public static final int WAIT_LENGTH = 1000;
	private HashMap<Object, ObjectSource> sources = new HashMap<Object, ObjectSource>();
	private UpdateRequestManager manager;

	public ObjectRepository(UpdateRequestManager manager) {
		setManager(manager);
	}

	public boolean handleEvent(EVEvent anEvent) {
		String destMod = anEvent.getDestination().getModule();
		if (destMod == null) {
			return false;
		}
		else if (!destMod.equals("objectRepository")) {
			return false;
		}
		String handler = anEvent.getDestination().getHandler();
		// One record ID may back several sources; every matching source is asked to update.
		if (handler.equals("repositoryUpdate")) {
			int recordID = anEvent.getInt("recordID");
			// look for this ID.
			for (Map.Entry<Object, ObjectSource> entry : sources.entrySet()) {
				ObjectSource source = entry.getValue();
				if (source.getRecordID() == recordID) {
					requestUpdate(source);
				}
			}
		} else if (handler.equals("loadObject")) {
			Object data = anEvent.get("repositoryData");
			
			// Sources are keyed by the boxed Integer from getObjectID, so lookup with this Integer
			// matches an int-registered key.
			Integer id = anEvent.getIntValue("objectID");
			if (id != null) {
				ObjectSource source = sources.get(id);
				// A null payload is ignored so that a failed load does not clear data already
				// held.
				if (source != null && data != null) {
					source.setData(data);
				}
			}
		}
		return true;
	}

	/**
	 * Register a new data source.
	 * 
	 * @param source
	 *            The data source to use for this object.
	 */
	public void registerSource(ObjectSource source) {
		// Registering a second source with the same object ID replaces the first, along with its
		// listeners.
		sources.put(source.getObjectID(), source);
	}

	/**
	 * Register a new data source.
	 * 
	 * @param objectID
	 *            The unique local identifier for this source.
	 * @param recordID
	 *            The DB identifier for the source.
	 * @param method
	 *            The retrieval method.
	 */
	public final void registerSource(int objectID, int recordID, MethodConst method) {
		registerSource(new ObjectSource(objectID, recordID, method.getModuleName(), method.getMethodName()));
	}

	public ObjectSource getSource(int objectID) {
		return sources.get(objectID);
	}

	/**
	 * Add a data change listener.<br>
	 * <b>NOTE: This method depends on valid call to {@link ObjectRepository#registerSource} before use.
	 * @param objectID The ObjectID of the listener's data source.
	 * @param listener The listener to notify of changes.
	 */
	public void addChangeListener(int objectID, DataChangeListener listener) {
		ObjectSource source = sources.get(objectID);
		if (source == null) {
			FBLogger.warn("Tried to add a listener for an unknown source.  Call registerSource() first.  objectID: "+objectID+" listener: "+listener);
			return;
		}
		source.addChangeListener(listener);
		// Empty data triggers a fetch; otherwise the listener is told at once so it need not wait
		// for the next change.
		if (source.getData() == null) {
			requestUpdate(source);
		} else { // Feedback immediately.
			listener.dataChanged();
		}
	}

	/**
	 * Remove a data change listener.
	 * 
	 * @param objectID
	 *            The ObjectID of the listener's data source.
	 * @param listener
	 *            The listener to notify of changes.
	 */
	public void removeChangeListener(int objectID, DataChangeListener listener) {
		ObjectSource source = sources.get(objectID);
		if (source == null) {
			return;
		}
		source.removeChangeListener(listener);
	}

	/**
	 * Obtain the data of a source, requesting it and waiting if it is not loaded yet.
	 * 
	 * @param objectID
	 *            The ObjectID to use in the lookup.
	 * @return Returns the data contained within the {@link ObjectSource}.
	 */
	public Object getData(int objectID) {
		ObjectSource source = sources.get(objectID);
		if (source == null) {
			return null;
		}
		Object o = source.getData();
		if (o == null) {
			// This blocks until the manager's request returns; the data may still be null
			// afterwards.
			requestAndWait(source);
			o = source.getData();
		}
		return o;
	}
	
	/**
	 * Like {@link #getData(int)}, but unwraps raw objects and decodes encoded
	 * bytes, storing the decoded object back in the source.
	 */
	public Object getDecodedData(int objectID) throws IOException {
		ObjectSource source = sources.get(objectID);
		if (source == null) {
			return null;
		}
		Object o = source.getData();
		if (o == null) {
			requestAndWait(source);
			o = source.getData();
		}
		// Raw wrappers are unwrapped on every call and not written back, unlike decoded bytes.
		if (o instanceof EVEvent.Raw) {
			return ((EVEvent.Raw)o).object();
		} else if (o instanceof byte[]) {
			o = EVEventImpl.getEncoder().decodeBase64((byte[])o);
			// Storing the decoded object means later calls skip decoding.
			source.setData(o);
		}
		return o;
	}

	private void requestAndWait(ObjectSource source) {
		manager.sendAndWaitRequest(source);
	}

	private void requestUpdate(ObjectSource source) {
		long thisTime = System.currentTimeMillis();
		long lastTime = source.getTimeOfLastRequest();
		// -1 marks a source never requested. Example: last request at 5000 ms, now 5600 ms, gap
		// 600 < 1000, so the request is skipped.
		if (lastTime != -1 && thisTime - lastTime < WAIT_LENGTH) {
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
		for (Map.Entry<Object, ObjectSource> entry : sources.entrySet()) {
			ObjectSource source = entry.getValue();
			requestUpdate(source);
		}
	}

	public void purgeAll() {
		for (Map.Entry<Object, ObjectSource> entry : sources.entrySet()) {
			ObjectSource source = entry.getValue();
			// Clearing data makes the next getData or listener registration fetch again.
			source.setData(null);
		}
	}
	
	public void printStats(PrintStream ps) {
		int sourceCount = 0, listenerCount = 0;
		for (Map.Entry<Object, ObjectSource> entry : sources.entrySet()) {
			sourceCount++;
			ObjectSource source = entry.getValue();
			listenerCount += source.getListenerCount();
		}
		ps.println("### ObjectRepository contains "+sourceCount+" sources and "+listenerCount+" listeners. ###");
	}
}
