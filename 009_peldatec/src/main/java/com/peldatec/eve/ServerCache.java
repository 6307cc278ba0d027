/*
 * Keeps a process-wide cache of FBData objects, one id-keyed map per CacheListType, and stages
 * changes per thread until they are pushed. Callers on a thread queue updates, deletes and
 * full-refresh requests through addCacheObject, addCacheList, removeCacheObject and refreshCache,
 * and getCacheObject checks that thread's queued updates before the shared map. pushServerCache
 * then merges the updates, applies the deletes, broadcasts an event for each, and always resets
 * the thread's staging through clearTempCache. Other threads never see staged changes before the
 * push.
 */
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
	/**
	 * Every CacheListType value gets an empty map at load time and again on clear, so lookups
	 * normally find a map.
	 */
	private static final Map<CacheListType<?>, Map<Integer, ? extends FBData<?>>> SERVER_CACHE;
	
	/**
	 * These are created lazily by the private getters, so each thread starts with its own empty
	 * staging.
	 */
	private static ThreadLocal<Map<CacheListType<?>, List<? extends FBData<?>>>> updateCache = new ThreadLocal<>();
	private static ThreadLocal<Map<CacheListType<?>, List<Integer>>> deleteCache = new ThreadLocal<>();
	private static ThreadLocal<Set<CacheListType<?>>> refreshSet = new ThreadLocal<>();

	static {
		SERVER_CACHE = new ConcurrentHashMap<CacheListType<?>, Map<Integer, ? extends FBData<?>>>();

		for (CacheListType<?> cacheType : CacheListType.values()) {
			SERVER_CACHE.put(cacheType, new ConcurrentHashMap<>());
		}
	}

	private ServerCache() {
	}

	@OnServerStop
	public static void clearServerCache() {
		SERVER_CACHE.clear();

		for (CacheListType<?> cacheType : CacheListType.values()) {
			SERVER_CACHE.put(cacheType, new ConcurrentHashMap<>());
		}
	}

	public static void clearServerCache(CacheListType<?> cacheType) {
		// The map is replaced, not emptied, so a caller still holding the old map from
		// getServerCache keeps the old contents.
		SERVER_CACHE.put(cacheType, new ConcurrentHashMap<>());
	}

	@SuppressWarnings("unchecked")
	public static <T extends FBData<T>> Map<Integer, T> getServerCache(CacheListType<T> cacheType) {
		// The cast through raw Map is sound only while values stored under a CacheListType<T> are
		// all of type T.
		return (Map<Integer, T>) (Map) SERVER_CACHE.computeIfAbsent(cacheType, k -> new ConcurrentHashMap<>());
	}

	public static <T extends FBData<T>> List<T> getCacheList(CacheListType<T> cacheType) {
		// Callers get a copy, so changes to the returned list never reach the cache.
		return new ArrayList<>(getServerCache(cacheType).values());
	}

	public static <T extends FBData<T>> T getCacheObject(CacheListType<T> cacheType, Integer id) {
		// Check the current (pending) updated cache.
		if (!Util.isEmpty(getUpdateCache(cacheType))) {
			for (T fbData : getUpdateCache(cacheType)) {
				// The scan returns the first match, so if id 5 was staged twice the older object
				// is returned. Staged deletes are not checked, so a removed id is still found in
				// the shared map until the push.
				if (fbData.getId() == id.intValue()) {
					return fbData;
				}
			}
		}

		return getServerCache(cacheType).get(id);
	}

	public static void pushServerCache(MessageBroadcaster broadcaster) {
		try {
		for (Map.Entry<CacheListType<?>, List<? extends FBData<?>>> updateEntry : getUpdateCache().entrySet()) {
			CacheListType cacheType = updateEntry.getKey();
			List value = updateEntry.getValue();

			// Items are put in list order, so of two staged objects with id 5 the later one ends
			// up cached.
			addToServerCache(cacheType, value);

			// LOCATION updates are stored but never broadcast, and the same holds for refreshes
			// below.
			if (cacheType != CacheListType.LOCATION) {
				broadcaster.broadcastEvent(FBDataCacheImpl.recordBroadcastUpdate(broadcaster.getServerName(), cacheType,
						value));
			}
		}

		// Deletes run after updates, so an id both updated and removed in one push ends up absent.
		for (Map.Entry<CacheListType<?>, List<Integer>> deleteEntry : getDeleteCache().entrySet()) {
			CacheListType<?> cacheType = deleteEntry.getKey();

			removeFromServerCache(cacheType, deleteEntry.getValue());

			// One event is sent per queued id, even for ids that were not cached or were queued
			// twice.
			for (Integer id : deleteEntry.getValue()) {
				broadcaster.broadcastEvent(FBDataCacheImpl.recordBroadcastDelete(broadcaster.getServerName(), cacheType,
						id));
			}
		}

		// Handle full cache refreshes here.
		for (CacheListType<?> cacheType : getRefreshSet()) {
			// The refresh sends the whole current list, which already includes this push's updates
			// and deletes.
			if (cacheType != CacheListType.LOCATION) {
				broadcaster.broadcastEvent(FBDataCacheImpl.recordBroadcastRefresh(broadcaster.getServerName(), cacheType,
						getCacheList(cacheType)));
			}
		}
		} finally {
			// If a broadcast throws, changes already merged stay in the cache and the rest of the
			// staging is discarded.
			clearTempCache();
		}
	}

	public static void clearTempCache() {
		updateCache.set(new HashMap<>());
		deleteCache.set(new HashMap<>());
		refreshSet.set(new HashSet<>());
	}

	private static <T extends FBData<T>> void addToServerCache(CacheListType<T> cacheType, List<T> updateCache) {
		Map<Integer, T> dataCache = getServerCache(cacheType);

		for (T fbData : updateCache) {
			dataCache.put(fbData.getId(), fbData);
		}
	}

	private static void removeFromServerCache(CacheListType<?> cacheType, List<Integer> idList) {
		getServerCache(cacheType).keySet().removeAll(idList);
	}

	public static void refreshCache(CacheListType<?> cacheType) {
		getRefreshSet().add(cacheType);
	}

	public static <T extends FBData<T>> void addCacheList(CacheListType<T> cacheType, List<T> changedDataList) {
		// An empty list returns early, so no empty staged list is created for the type.
		if (Util.isEmpty(changedDataList)) {
			return;
		}

		getUpdateCache(cacheType).addAll(changedDataList);
	}

	public static <T extends FBData<T>> void addCacheObject(CacheListType<T> cacheType, T fbData) {
		getUpdateCache(cacheType).add(fbData);
	}

	public static void removeCacheObject(CacheListType<?> cacheType, Integer id) {
		getDeleteCache(cacheType).add(id);
	}

	private static Map<CacheListType<?>, List<? extends FBData<?>>> getUpdateCache() {
		Map<CacheListType<?>, List<? extends FBData<?>>> cacheMap = updateCache.get();

		if (cacheMap == null) {
			cacheMap = new ConcurrentHashMap<CacheListType<?>, List<? extends FBData<?>>>();
			updateCache.set(cacheMap);
		}

		return cacheMap;
	}

	@SuppressWarnings("unchecked")
	private static <T extends FBData<T>> List<T> getUpdateCache(CacheListType<T> cacheType) {
		return (List) getUpdateCache().computeIfAbsent(cacheType, k -> new ArrayList<>());
	}

	private static Map<CacheListType<?>, List<Integer>> getDeleteCache() {
		Map<CacheListType<?>, List<Integer>> cacheMap = deleteCache.get();

		if (cacheMap == null) {
			cacheMap = new ConcurrentHashMap<CacheListType<?>, List<Integer>>();
			deleteCache.set(cacheMap);
		}

		return cacheMap;
	}

	private static Set<CacheListType<?>> getRefreshSet() {
		Set<CacheListType<?>> refresh = refreshSet.get();

		if (refresh == null) {
			// A set, so refreshing the same type twice before a push sends one refresh event.
			refresh = new HashSet<>();
			refreshSet.set(refresh);
		}

		return refresh;
	}
	
	private static List<Integer> getDeleteCache(CacheListType<?> cacheType) {
		return getDeleteCache().computeIfAbsent(cacheType, k -> new ArrayList<>());
	}
}
