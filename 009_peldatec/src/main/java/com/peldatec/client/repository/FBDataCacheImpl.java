/*
 * Keeps one FBDataSource per list type and keeps those lists in step with broadcast events.
 * registerList creates a source only while the manager is connected and only for a type not yet
 * held, and building that source pulls the whole list at once. Reads, writes, deletes and forced
 * updates look the source up by type, and do nothing, or return an empty list or null, for an
 * unregistered type. handleEvent turns events addressed to FBDataCache into those same calls, and
 * the static recordBroadcast methods build such events. reset detaches every source from the
 * manager, which empties their contents.
 */
package com.peldatec.client.repository;

import com.peldatec.client.common.EVEManager;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.dortevia.fbdata.FBData;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.CacheListTypeConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

public class FBDataCacheImpl implements FBDataCache {

  private Map<CacheListTypeConst, FBDataSource> cache;
  private EVEManager eveManager;


  public FBDataCacheImpl(EVEManager eveManager) {
    this.eveManager = eveManager;
    cache = new HashMap<>();
  }


  public <T extends FBData> List<T> getList(CacheListTypeConst listName) {
      FBDataSource data = cache.get(listName);
      if (data != null) {
          return (ArrayList<T>)data.getList();
      }
      // An unregistered type yields a fresh empty list, so adding to it changes nothing in the
      // cache.
      return new ArrayList<>();
  }


  public <D extends FBData> D getData(CacheListTypeConst listName, int objID) {
    // Returns null when the list was never registered, as for an empty list.
    FBDataSource source = cache.get(listName);
    return source == null ? null : (D) source.getData(objID);
  }


  public void setData(final CacheListTypeConst listName, FBData newData) {
    FBDataSource source = cache.get(listName);
    if (source != null) {
      source.updateData(newData);
      cache.put(listName, source);
    }
  }


  public void setData(final CacheListTypeConst listName, List<? extends FBData> newList) {
    FBDataSource source = cache.get(listName);
    if (source != null) {
      source.updateData(newList);
      cache.put(listName, source);
    }
  }


  private void deleteData(final CacheListTypeConst listName, int deleteID) {
    FBDataSource source = cache.get(listName);
    if (source != null) {
      source.deleteData(deleteID);
      cache.put(listName, source);
    }
  }


  /**
   * Does nothing while disconnected, so a list asked for before connecting stays unregistered and
   * later writes to it are dropped; a second call for a held type keeps the existing source.
   */
  public void registerList(final CacheListTypeConst listName, final String moduleName, final String methodName) {
    if (eveManager.isConnected()) {
      if (!cache.containsKey(listName)) {
        FBDataSource source = new FBDataSourceImpl(methodName, moduleName, eveManager);
        cache.put(listName, source);
      }
    }
  }


  public void forceUpdate(final CacheListTypeConst listName) {
    FBDataSource source = cache.get(listName);
    if (source != null) {
      source.update();
    }
  }


  /**
   * Returns false only when the destination module is null or not FBDataCache; any other event
   * counts as handled, even when its list is unregistered or it carries none of the known keys.
   */
  public boolean handleEvent(EVEvent evt) {
    String destMod = evt.getDestination().getModule();
    if (destMod == null) {
      return false;
    }

    if (!destMod.equals(FBDataCache.MODULE_NAME)) {
      return false;
    }

    CacheListTypeConst listID = evt.getObject(KEY_LIST_ID, CacheListTypeConst.class);

    // Key order matters: update data wins over delete, update data plus refresh replaces the whole
    // list, and refresh alone pulls the list from the server again.
    if (evt.contains(KEY_UPDATE_DATA)) {
        if (evt.contains(KEY_REFRESH)) {
            FBDataSource source = cache.get(listID);
            List<? extends FBData> newList = (ArrayList<? extends FBData>)evt.getObject(KEY_UPDATE_DATA);
            if (source != null) {
                source.refreshData(newList);
            }
        } else {
            Object unknown = evt.getObject(KEY_UPDATE_DATA);
            // The payload type picks the path: one FBData is merged by id, an ArrayList is merged
            // element by element, and anything else is ignored.
            if (unknown instanceof FBData) {
                FBData data = (FBData)unknown;
                if (data.getId() < 1) {
                    UtilGui.showMessageDialog("Unable to update list. ID was < 1.", "List update error",
                            JOptionPane.ERROR_MESSAGE);
                }
                setData(listID, data);
            } else if (unknown instanceof ArrayList) {
                List<FBData> list = (ArrayList<FBData>)unknown;
                setData(listID, list);
            }
        }
    } else if (evt.contains(KEY_DELETE_ID)) {
      int deleteID = evt.getInt(KEY_DELETE_ID);
      deleteData(listID, deleteID);
    } else if (evt.contains(KEY_REFRESH)) {
      forceUpdate(listID);
    }

    return true;
  }


  /**
   * Sets both the refresh and update-data keys so handleEvent replaces the list with this content
   * rather than merging it; a non-ArrayList input is copied because handleEvent casts the payload
   * to ArrayList.
   */
  public static EVEvent recordBroadcastRefresh(String fromModule, CacheListTypeConst listID, List<? extends FBData> broadcast) {
      EventLocation source = new EventLocation(fromModule, "moduleCommander", "moduleCommander");
      EventLocation destination = new EventLocation(null, MODULE_NAME, MODULE_NAME);
      EVEvent evt = new EVEventImpl(source, destination, 105, 1);

      evt.addObject(KEY_LIST_ID, listID);
      evt.add(KEY_REFRESH, true);
      if (broadcast instanceof ArrayList) {
          evt.addObject(KEY_UPDATE_DATA, (ArrayList<? extends FBData>)broadcast);
      } else {
          evt.addObject(KEY_UPDATE_DATA, new ArrayList<>(broadcast));
      }

      return evt;
  }


  /**
   * Carries only the delete key, so handleEvent removes the object with this id from the list.
   */
  public static EVEvent recordBroadcastDelete(String fromModule, CacheListTypeConst listID, int delID) {
    EventLocation source = new EventLocation(fromModule, "moduleCommander", "moduleCommander");
    EventLocation destination = new EventLocation(null, MODULE_NAME, MODULE_NAME);
    EVEvent evt = new EVEventImpl(source, destination, 105, 1);

    evt.addObject(KEY_LIST_ID, listID);
    evt.add(KEY_DELETE_ID, delID);

    return evt;
  }


  /**
   * Without a refresh key the receiving cache merges this object by id, replacing any held object
   * with the same id.
   */
  public static EVEvent recordBroadcastUpdate(String fromModule, CacheListTypeConst listID, FBData broadcast) {
    EventLocation source = new EventLocation(fromModule, "moduleCommander", "moduleCommander");
    EventLocation destination = new EventLocation(null, MODULE_NAME, MODULE_NAME);
    EVEvent evt = new EVEventImpl(source, destination, 105, 1);

    evt.addObject(KEY_LIST_ID, listID);
    evt.addObject(KEY_UPDATE_DATA, broadcast);

    return evt;
  }


  public static EVEvent recordBroadcastUpdate(String fromModule, CacheListTypeConst listID, List<? extends FBData> broadcast) {
    EventLocation source = new EventLocation(fromModule, "moduleCommander", "moduleCommander");
    EventLocation destination = new EventLocation(null, MODULE_NAME, MODULE_NAME);
    EVEvent evt = new EVEventImpl(source, destination, 105, 1);

    evt.addObject(KEY_LIST_ID, listID);
    // The payload is copied into an ArrayList so handleEvent can cast it back.
    evt.addObject(KEY_UPDATE_DATA, new ArrayList<FBData>(broadcast));

    return evt;
  }

  /**
   * Each source given a null manager drops its contents, so afterwards getList returns empty lists
   * for every registered type.
   */
  public void reset() {
      this.eveManager = null;
      for (FBDataSource fdds : cache.values()) {
          fdds.setEveManager(null);
      }
  }
}
