package com.peldatec.client.repository;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.dortevia.fbdata.FBData;
import com.dortevia.gui.util.UtilGui;
import com.peldatec.eve.event.MesgConst;

import javax.swing.JOptionPane;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FBDataCache - Contains a cache of lists needed by various modules in the client
 * side.  Individual objects within the lists are updated based on EVE notifications.
 */
public class FBDataCacheImpl implements FBDataCache {

    /** A map containing each unique cache list and its data */
    private Map<CacheListType<?>, FBDataSource<?>> cache;

    /** The eveManager used to submit EVENTs */
    private EVEManager eveManager;

    /**
     * Constructor
     *
     * @param eveManager - EVEManager to be used to submit EVENTs
     */
    public FBDataCacheImpl(EVEManager eveManager) {
        this.eveManager = eveManager;
        this.cache = new HashMap<>();
    }

    /**
     * Returns the Cached List specified by the listID
     *
     * @param listId - unique ID of the cached list to retrieve
     * @return returns a List of FBData objects, never null.
     */
    @Override
    public <T extends FBData<T>> List<T> getList(CacheListType<T> listId) {
        // The cast is unchecked; it holds only because each key is stored with a source of its own
        // element type.
        FBDataSource<T> data = (FBDataSource<T>) cache.get(listId);
        if (data != null) {
            return data.getList();
        } else {
            // A list type that has never been registered or set yields a fresh empty list, so
            // callers never receive null.
            return new ArrayList<>();
        }
    }

    /**
     * Returns a single FBData object out of the cache.
     *
     * @param listId - the cached list to look in
     * @param dataId - the ID of the object to retrieve
     * @return the object with the given ID
     */
    @Override
    public <T extends FBData<T>> T getData(CacheListType<T> listId, int dataId) {
        FBDataSource<T> data = (FBDataSource<T>) cache.get(listId);
        // As in getList, a list that was never registered or set holds no data, so null is
        // returned.
        if (data == null) {
            return null;
        }
        return data.getData(dataId);
    }

    /**
     * Updates a single object in a data source of the cache, creating the
     * data source if it does not exist yet.
     * 
     * @param listId - the cached list to update
     * @param data - the object to update
     */
    @Override
    public <T extends FBData<T>> void setData(CacheListType<T> listId, T data) {
        // The source is created lazily, so an update can arrive before registerList has run; such
        // a source is built without a method or manager.
        FBDataSource<T> source = (FBDataSource<T>) cache.get(listId);
        if(source == null) {
            source = new FBDataSourceImpl<>();
        }

        source.updateData(data);
        // Putting the source back is needed only for a new one; for an existing one it re-stores
        // the same instance.
        cache.put(listId, source);
    }

    /**
     * Updates a data source in the cache with the given list, creating the
     * data source if it does not exist yet.
     * 
     * @param listId - the cached list to update
     * @param list - the objects to update
     */
    @Override
    public <T extends FBData<T>> void setData(CacheListType<T> listId, List<T> list) {
        FBDataSource<T> source = (FBDataSource<T>) cache.get(listId);
        if(source == null) {
            source = new FBDataSourceImpl<>();
        }

        // The list is handed to the source to merge; this method does not clear the list first.
        source.updateData(list);
        cache.put(listId, source);
    }

    /**
     * Deletes the data associated with the given ID from the given data source
     *
     * @param dataId
     * @param listId
     */
    private void deleteData(CacheListType<?> listId, int dataId) {
        // Creating an empty source just to delete from it still leaves the key present, so later
        // getList calls return that source's list.
        FBDataSource<?> source = cache.get(listId);

        if(source == null) {
            source = new FBDataSourceImpl<>();
        }

        source.deleteData(dataId);
        cache.put(listId, source);
    }

    /**
     * Populates the data cache with data read from the server.
     */
    @Override
    public void registerList() {
        // Without a connection nothing is registered, and every getList returns an empty list
        // until this is called again.
        if(!eveManager.isConnected()) {
            return; // No Connection Bail Now!
        }

        // List all Methods needed to be Cached
        for(CacheListType<?> cacheListType : CacheListType.values()) {
            // Register a list handler for each method
            MethodConst meth = cacheListType.getRegisterMethod();

            // This replaces any source made lazily by setData, so items cached before registration
            // are dropped.
            FBDataSource<?> source = new FBDataSourceImpl<>(
                    meth.getMethodName(), meth.getModuleName(),
                    eveManager);
            // CacheListType equality is by register method, so two types sharing one method would
            // occupy a single slot.
            cache.put(cacheListType, source);
        }
    }

    /**
     * forceUpdate - Asks the data source of the given list to update its data.
     */
    @Override
    public void forceUpdate(CacheListType<?> listID) {
        FBDataSource<?> source = cache.get(listID);
        if(source != null) {
            source.update();
        }
    }

    /**
     * handleEvent - Applies updates, deletions and refreshes sent to the data cache.
     *
     * @param anEvent An event received from the server.
     */
    @Override
    public boolean handleEvent(EVEvent anEvent) {
        // Only events addressed to the FBDataCache module are consumed; a false return lets other
        // handlers try the event.
        String destMod = anEvent.getDestination().getModule();
        if (destMod == null) {
            return false;
        }
        else if (!destMod.equals("FBDataCache")) {
            return false;
        }

        // Retrieve the listId from the EVENT
        CacheListType listId = anEvent.getRawObject("FBD_ListID", CacheListType.class);

        // Branch order matters: a refresh broadcast carries both FBD_UpdateData and
        // FBD_RefreshList and must take the full-list path, not the bare refresh path.
        if (anEvent.contains("FBD_UpdateData")) {
            // It is an Update Method
            if(anEvent.contains("FBD_RefreshList")) {
                // It's a List Update
                FBDataSource source = cache.get(listId);
                // A list refresh assumes the source already exists; an event for an unregistered
                // list type throws a NullPointerException here.
                List<? extends FBData> list = (ArrayList) anEvent.getRawObject("FBD_UpdateData");
                source.refreshData(list);
            } else {
                // It's not a List Update
                Object unkn = anEvent.getRawObject("FBD_UpdateData");

                if (unkn instanceof FBData) {
                    FBData nextData = (FBData) unkn;

                    // Data ID below 1 indicates an error
                    if(nextData.getId() < 1) {
                        // An ID below 1 only triggers the dialog; the update is still applied on
                        // the next line.
                        UtilGui.showMessageDialog("Unable to update list. ID was < 1.",
                                "List update error", JOptionPane.ERROR_MESSAGE);
                    }

                    // Push update to cache
                    setData(listId, nextData);
                } else if(unkn instanceof ArrayList) {
                    // Data Cache Update
                    setData(listId, (ArrayList) unkn);
                }
            }
        } else if(anEvent.contains("FBD_DeleteID")){
            // It is a Delete Method
            int dataId = anEvent.getInt("FBD_DeleteID");
            // A delete for an unknown list creates an empty source for it.
            deleteData(listId, dataId);

        } else if(anEvent.contains("FBD_RefreshList")){
            // It is a Refresh Method (telling the client to request an update to the data cache)
            forceUpdate(listId);
        }

        // True is returned for any event addressed here, even when no key matched a branch.
        return true;
    }

    /**
     * Constructs an EVEvent which can be broadcast to the data caches
     * which will rebuild the given CacheListType to contain the data
     * found in the given data list.
     *
     * @param serverName - String server name to use for broadcast.
     * @param listId CacheListType - the list to update at all client sessions
     * @param data - the list of data.
     * @return - the EVEvent as described.
     */
    public static EVEvent recordBroadcastRefresh(String serverName, CacheListType<?> listId, List<? extends FBData<?>> data) {
        // All broadcast builders address the same destination; handleEvent matches on the module
        // name "FBDataCache".
        EventLocation moduleCommanderServer = new EventLocation(serverName, "moduleCommander", "moduleCommander");
        EventLocation fbDataLoc = new EventLocation(null, "FBDataCache", "FBDataCache");
        EVEvent ev = new EVEventImpl(moduleCommanderServer, fbDataLoc,
                                     MesgConst.MSG_COMMAND, MesgConst.NORMAL);

        // Add the List ID
        ev.addRawObject("FBD_ListID", listId);

        // Add the refresh boolean
        ev.add("FBD_RefreshList", true);

        // Add the list data
        if(data instanceof ArrayList) {
            // Receivers test for ArrayList when reading FBD_UpdateData, so any other List is
            // copied into one.
            ev.addRawObject("FBD_UpdateData", (ArrayList) data);
        } else {
            ev.addRawObject("FBD_UpdateData", new ArrayList(data));
        }

        return ev;
    }

    /**
     * Constructs an EVEvent which can be broadcast to the data caches
     * which will delete the data that is associated with the given
     * data ID from the data in the given CacheListType.
     *
     * @param serverName - String server name to use for broadcast.
     * @param listId CacheListType - the list to update at all client sessions
     * @param dataId int - the ID of the data to delete from the list
     *
     * @return - the EVEvent as described.
     */
    public static EVEvent recordBroadcastDelete(String serverName, CacheListType<?> listId, int dataId) {
        EventLocation moduleCommanderServer = new EventLocation(serverName, "moduleCommander", "moduleCommander");
        EventLocation fbDataLoc = new EventLocation(null, "FBDataCache", "FBDataCache");
        // The delete event carries only the list key and an int ID, which handleEvent reads with
        // getInt.
        EVEvent ev = new EVEventImpl(moduleCommanderServer, fbDataLoc, MesgConst.MSG_COMMAND, MesgConst.NORMAL);

        // Add the List ID
        ev.addRawObject("FBD_ListID", listId);

        // Add the Data ID to be deleted.
        ev.add("FBD_DeleteID", dataId);

        return ev;
    }

    /**
     * Constructs an EVEvent which can be broadcast to the data caches
     * which will replace or insert the given data into the appropriate
     * data within the given CacheListType.
     *
     * @param serverName - String server name to use for broadcast.
     * @param listId CacheListType - the list to update at all client sessions
     * @param data T - the data to update.  The ID should match one that's within the 
     *                 existing list.
     *
     * @return - the EVEvent as described.
     */
    public static <T extends FBData<T>> EVEvent recordBroadcastUpdate(String serverName, CacheListType<T> listId, T data) {
        EventLocation moduleCommanderServer = new EventLocation(serverName, "moduleCommander", "moduleCommander");
        EventLocation fbDataLoc = new EventLocation(null, "FBDataCache", "FBDataCache");
        EVEvent ev = new EVEventImpl(moduleCommanderServer, fbDataLoc,
                                     MesgConst.MSG_COMMAND, MesgConst.NORMAL);

        // Add the List ID
        ev.addRawObject("FBD_ListID", listId);

        // Add the Data to be updated.
        ev.addRawObject("FBD_UpdateData", (Serializable) data);

        return ev;
    }

    /**
     * Constructs an EVEvent which can be broadcast to the data caches
     * which will replace or insert the given data into the appropriate
     * data within the given CacheListType.
     *
     * @param serverName - String server name to use for broadcast.
     * @param listId CacheListType - the list to update at all client sessions
     * @param data - the data to update.  The IDs should match ones within the 
     *               existing list.
     *
     * @return - the EVEvent as described.
     */
    public static <T extends FBData<T>> EVEvent recordBroadcastUpdate(String serverName, CacheListType<T> listId, List<T> data) {
        EventLocation moduleCommanderServer = new EventLocation(serverName, "moduleCommander", "moduleCommander");
        EventLocation fbDataLoc = new EventLocation(null, "FBDataCache", "FBDataCache");
        EVEvent ev = new EVEventImpl(moduleCommanderServer, fbDataLoc,
                                     MesgConst.MSG_COMMAND, MesgConst.NORMAL);

        // Add the List ID
        ev.addRawObject("FBD_ListID", listId);

        // Add the Data to be updated; receivers expect an ArrayList.
        if(data instanceof ArrayList) {
            ev.addRawObject("FBD_UpdateData", (ArrayList) data);
        } else {
            // The copy keeps the ArrayList shape that handleEvent's instanceof check expects.
            ev.addRawObject("FBD_UpdateData", new ArrayList<T>(data));
        }

        return ev;
    }

    /**
     * Reset the cache by removing the EVEManager from the cache and from
     * each of its data sources.
     */
    @Override
    public void reset() {
        // After a reset, registerList would dereference a null manager if called before a new one
        // is supplied.
        eveManager = null;

        // Reset each data source
        for(FBDataSource<?> fbDataSource : cache.values()) {
            fbDataSource.setEveManager(null);
        }
    }
}
