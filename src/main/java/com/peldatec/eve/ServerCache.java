package com.peldatec.eve;

import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.common.CacheListType;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.util.Util;
import com.dortevia.fbdata.FBData;
import com.dortevia.util.annotation.OnServerStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServerCache {
    private static final Map<CacheListType<?>, Map<Integer, ? extends FBData<?>>> SERVER_CACHE;

    static {
        SERVER_CACHE = new ConcurrentHashMap<>();
        for (CacheListType<?> cacheType : CacheListType.values()) {
            SERVER_CACHE.put(cacheType, new ConcurrentHashMap<>());
        }
    }

    /**
     * These ThreadLocals live as long as the thread does. On a pooled thread, anything not pushed
     * or cleared carries over into the next piece of work on that thread.
     */
    private static ThreadLocal<Map<CacheListType<?>, List<? extends FBData<?>>>> updateCache = new ThreadLocal<>();//Holds the changed FBdata objects that should not be available to
    // be read by outside source until transaction is committed and broadcast message sent
    private static ThreadLocal<Map<CacheListType<?>, List<Integer>>> deleteCache = new ThreadLocal<>();//Holds the deleted database id's that should not be available to
    // be read by outside source until transaction is committed and broadcast message is sent
    private static ThreadLocal<Set<CacheListType<?>>> refreshSet = new ThreadLocal<>();//Holds a CacheListType with changes that requires a refresh broadcast of the data


    private ServerCache() {
    }

    /**
     * Clears the server level cache for all values, runs at server stop
     */
    @OnServerStop
    public static void clearServerCache() {
        // Between the clear and the re-put, another thread's getServerCache still gets a map
        // through computeIfAbsent. That map is replaced by the loop below.
        SERVER_CACHE.clear();
        for (CacheListType<?> cacheType : CacheListType.values()) {
            SERVER_CACHE.put(cacheType, new ConcurrentHashMap<>());
        }
    }

    public static void clearServerCache(CacheListType<?> cacheType) {
        // This swaps in a new map rather than clearing the old one, so a caller still holding the
        // map from getServerCache keeps reading the old entries.
        SERVER_CACHE.put(cacheType, new ConcurrentHashMap<>());
    }

    /**
     * Retrieves a cache Map using a CacheListType
     * @param cacheType the CacheListType for which to retrieve
     * @return the Map with Integer keys and FBData values for the given type
     */
    public static <T extends FBData<T>> Map<Integer, T> getServerCache(CacheListType<T> cacheType) {
        // Each type always maps to a ConcurrentHashMap, so the caller may read and write the
        // returned map while other threads do the same.
        return (Map<Integer, T>) SERVER_CACHE.computeIfAbsent(cacheType, k -> new ConcurrentHashMap<>());
    }

    /**
     * Retrieves a cached list using a CacheListType and will not return any cached update objects
     * @param cacheType the CacheListType for which to retrieve a list
     * @return a copied List of FBData values for the given type
     */
    public static <T extends FBData<T>> List<T> getCacheList(CacheListType<T> cacheType) {
        // This reads only the shared cache, so this thread's pending updates and deletes are not
        // reflected. The copy is a snapshot and does not change with later cache writes.
        return new ArrayList<>(getServerCache(cacheType).values());
    }

    /**
     * Retrieves a single cached Object using CacheListType and the FBData's Id, will return the update object,
     * if present since user should then have the updated object to use
     * @param cacheType the CacheListType of the type of object to retrieve
     * @param id the unique Id of the FBData value that you want to retrieve
     * @return either an updated object, if present, or the current cached object, or null if the object isn't cached
     */
    public static <T extends FBData<T>> T getCacheObject(CacheListType<T> cacheType, Integer id) {
        // Pending updates are searched first, so the thread that made a change sees its own
        // version before the push. Pending deletes are not consulted, so a queued removal still
        // returns the cached object.
        if (!Util.isEmpty(getUpdateCache(cacheType))) {
            for (T fbData : getUpdateCache(cacheType)) {
                if (fbData.getId() == id) {
                    return fbData;
                }
            }
        }
        // This returns null when the id is neither pending nor cached.
        return getServerCache(cacheType).get(id);
    }

    /**
     * Broadcast and update the server caches, the method should be called once at the end of each "standard" transaction
     * @param broadcaster the broadcaster that you wish to broadcast to
     */
    public static void pushServerCache(MessageBroadcaster broadcaster) {
        try {
        // Updates are applied before deletes, so an id that was both updated and removed in the
        // same transaction ends up absent from the server cache.
        for (Map.Entry<CacheListType<?>, List<? extends FBData<?>>> updateEntry : getUpdateCache().entrySet()) {
            CacheListType cacheType = updateEntry.getKey();
            List value = updateEntry.getValue();
            addToServerCache(cacheType, value);
            // LOCATION types are still written to the server cache above, but they are never
            // broadcast as updates or refreshes.
            if (cacheType != CacheListType.LOCATION
                    && cacheType != CacheListType.LOCATION_INCLUDE_READ_ONLY
                    && !Util.isEmpty(value)) {
                broadcaster.broadcastEvent(FBDataCacheImpl.recordBroadcastUpdate(broadcaster.getServerName(),
                        cacheType, value));
            }
        }
        // Each id in the list gets its own delete broadcast, so an id queued twice through
        // removeCacheObject is broadcast twice.
        for (Map.Entry<CacheListType<?>, List<Integer>> deleteEntry : getDeleteCache().entrySet()) {
            CacheListType<?> cacheType = deleteEntry.getKey();
            removeFromServerCache(cacheType, deleteEntry.getValue());
            for (Integer id : deleteEntry.getValue()) {
                broadcaster.broadcastEvent(FBDataCacheImpl.recordBroadcastDelete(broadcaster.getServerName(),
                        cacheType, id));
            }
        }
        // This runs after the updates and deletes are applied, so the refresh list already
        // reflects this transaction's changes, and an empty type sends nothing.
        for(CacheListType<?> cacheType : getRefreshSet()) {
            if(cacheType != CacheListType.LOCATION
                    && cacheType != CacheListType.LOCATION_INCLUDE_READ_ONLY) {
                List cacheList = getCacheList(cacheType);
                if (!cacheList.isEmpty()) {
                    broadcaster.broadcastEvent(FBDataCacheImpl.recordBroadcastRefresh(broadcaster.getServerName(),
                            cacheType, cacheList));
                }
            }
        }
        } finally {
            // This runs even if a broadcast above throws. In that case the server cache may
            // already be partly updated, but the thread's pending data is still discarded.
            clearTempCache();
        }
    }

    /**
     * Clear the temporary cache, this method would only be called in a rare circumstance
     * that you don't want to push the temporary server cache
     */
    public static void clearTempCache() {
        // Fresh containers replace the old ones instead of clearing them, so a map or list
        // obtained earlier from the getters no longer feeds the next push.
        updateCache.set(new HashMap<>());
        deleteCache.set(new HashMap<>());
        refreshSet.set(new HashSet<>());
    }

    /**
     * Add a list of FBData values to the server cache
     * @param cacheType the CacheListType for which to add the values
     * @param updateCache the List of values to update
     */
    private static <T extends FBData<T>> void addToServerCache(CacheListType<T> cacheType, List<T> updateCache) {
        Map<Integer, T> dataCache = getServerCache(cacheType);
        // Entries are put in list order, so if an id appears more than once, the last occurrence
        // is the one kept.
        for (T fbData : updateCache) {
            dataCache.put(fbData.getId(), fbData);
        }
    }

    /**
     * Remove a list of values from the server cache, using CacheListType and list of id's
     * @param cacheType the CacheListType for which to remove the values
     * @param idList the list of id's for the values to delete
     */
    private static void removeFromServerCache(CacheListType<?> cacheType, List<Integer> idList) {
        // Removing through the key set removes the whole entry. Ids that are not present are
        // ignored.
        getServerCache(cacheType).keySet().removeAll(idList);
    }

    /**
     * Marks a CacheListType so that its cached list is broadcast as a refresh when pushServerCache is called
     * @param cacheType the CacheListType to refresh
     */
    public static void refreshCache(CacheListType<?> cacheType) {
        // Because this is a set, marking the same type several times still produces one refresh
        // broadcast per push.
        getRefreshSet().add(cacheType);
    }

    /**
     * Adds a list of values to the temporary cache to be used by this server, the values stored in this temporary cache will only be accessible to the current
     * user using this server, other servers and clients will not be able to access these values until the method pushServerCache is
     * called (Usually at the end of a "standard" transaction)
     * @param cacheType the CacheListType of the values you wish to cache
     * @param changedDataList the values you wish to cache
     */
    public static <T extends FBData<T>> void addCacheList(CacheListType<T> cacheType, List<T> changedDataList) {
        // A null or empty list returns early, so no empty list is created for the type. This keeps
        // the update loop in the push from seeing an empty entry.
        if (Util.isEmpty(changedDataList)) {
            return;
        }
        getUpdateCache(cacheType).addAll(changedDataList);
    }

    /**
     * Adds a single value to the temporary cache to be used by this server, the values stored in this temporary cache will only be accessible to the current
     * user using this server, other servers and clients will not be able to access these values until the method pushServerCache is
     * called (Usually at the end of a "standard" transaction)
     * @param cacheType the CacheListType of the value you wish to cache
     * @param fbData the value you wish to cache
     */
    public static <T extends FBData<T>> void addCacheObject(CacheListType<T> cacheType, T fbData) {
        // Nothing checks for duplicates here. Adding the same id twice keeps both objects until
        // the push, where the later one wins.
        getUpdateCache(cacheType).add(fbData);
    }

    /**
     * Adds an integer id to the temporary delete cache to be used by this server, the delete id that is stored in this temporary cache will only be accessible to the current
     * user using this server, other servers and clients will not see this id as deleted until the method pushServerCache is
     * called (Usually at the end of a "standard" transaction)
     * @param cacheType the CacheListType of the value you wish to remove
     * @param id the id of the value you wish to remove
     */
    public static void removeCacheObject(CacheListType<?> cacheType, Integer id) {
        getDeleteCache(cacheType).add(id);
    }

    /**
     * Used for internal get, prevents need for number of casts, will return the threads temporary update cache
     * @return a Map of FBData values that are pending an update, the update cache holds the values that will be saved and broadcasted when the transaction is committed
     */
    private static Map<CacheListType<?>, List<? extends FBData<?>>> getUpdateCache() {
        // The map is created lazily on first use in each thread, so a thread that never queued
        // anything still pushes cleanly with empty loops.
        Map<CacheListType<?>, List<? extends FBData<?>>> cacheMap = updateCache.get();
        if (cacheMap == null) {
            cacheMap = new ConcurrentHashMap<>();
            updateCache.set(cacheMap);
        }
        return cacheMap;
    }

    /**
     * Used for internal get, prevents need for number of casts, will return the threads update cache for the specific cache type
     * @return a List of FBData values that are pending an update, the update cache holds the values that will be saved and broadcasted when the transaction is committed
     */
    private static <T extends FBData<T>> List<T> getUpdateCache(CacheListType<T> cacheType) {
        // The cast is unchecked. It holds only because entries for a type are added only through
        // the typed methods with a matching CacheListType<T>.
        return (List<T>) getUpdateCache().computeIfAbsent(cacheType, k -> new ArrayList<>());
    }

    /**
     * Used for internal get, prevents need for number of casts, will return the threads temporary delete cache
     * @return a Map of Integer ids that are pending deletion, the delete cache holds the values that will be deleted and broadcasted when the transaction is committed
     */
    private static Map<CacheListType<?>, List<Integer>> getDeleteCache() {
        Map<CacheListType<?>, List<Integer>> cacheMap = deleteCache.get();
        if (cacheMap == null) {
            cacheMap = new ConcurrentHashMap<>();
            deleteCache.set(cacheMap);
        }
        return cacheMap;
    }

    /**
     * Used for internal get, prevents need for number of casts, will return the threads temporary refresh set
     * @return a Set of CacheListType values that have had changes that may require a full refresh, the refresh set holds the values that will be refreshed and broadcast
     * when the transaction is committed
     */
    private static Set<CacheListType<?>> getRefreshSet() {
        Set<CacheListType<?>> refresh = refreshSet.get();
        if(refresh == null) {
            // Unlike the update and delete maps, this is a plain HashSet. That is enough because
            // only the owning thread ever sees it.
            refresh = new HashSet<>();
            refreshSet.set(refresh);
        }
        return refresh;
    }

    /**
     * Used for internal get, prevents need for number of casts, will return the threads temporary delete cache for the specific cache type
     * @return a List of Integer values that are pending deletion, the delete cache holds the values that will be deleted and broadcast when the transaction is committed
     */
    private static List<Integer> getDeleteCache(CacheListType<?> cacheType) {
        // The list for a type is created on first use. It is plain ArrayList since only the owning
        // thread adds to it.
        return getDeleteCache().computeIfAbsent(cacheType, k -> new ArrayList<>());
    }

}
