/*
 * Keeps one in-memory cache per name in a process-wide singleton, creating a name's cache on first
 * request and returning the same one after that. Each entry stores its value together with an
 * expiry time in milliseconds, and an expired entry is dropped only when it is next read.
 */
package com.norvevo.cache.service.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存缓存工厂，每个名称一个缓存
 */
public class LoadCacheFactory {

	private static LoadCacheFactory instance = new LoadCacheFactory();

	private Map<String, CacheManager> managers = new ConcurrentHashMap<String, CacheManager>();

	private LoadCacheFactory() {
	}

	public static LoadCacheFactory getInstance() {
		return instance;
	}

	public CacheManager getCacheManager(String name) {
		return managers.computeIfAbsent(name, key -> new CacheManager());
	}

	/**
	 * 内存缓存，对象按秒数过期
	 */
	public static class CacheManager {

		private Map<String, Object[]> cache = new ConcurrentHashMap<String, Object[]>();

		/**
		 * 取缓存对象，不存在或已过期时返回null
		 */
		public Object getCacheObjectByKey(String key) {
			Object[] item = cache.get(key);
			if (item == null)
				return null;
			// The two-argument remove drops only this exact entry, so a value stored again by
			// another thread between get and remove survives.
			if (System.currentTimeMillis() > (Long) item[1]) {
				cache.remove(key, item);
				return null;
			}
			return item[0];
		}

		public void createCacheObject(String key, Object value, long seconds) {
			// Example: seconds 60 stored at time T expires at T + 60000 ms, and the entry still
			// reads as present at that exact millisecond.
			cache.put(key, new Object[] { value, System.currentTimeMillis() + seconds * 1000 });
		}

		public void removeCacheObject(String key) {
			cache.remove(key);
		}
	}
}
