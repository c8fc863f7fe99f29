package com.pg.helper.utils;

/**
 * Publishes values to the in-process store, where every component reads them with MemoryStore.get.
 */
public class CacheHelper {

	private CacheHelper() {
	}

	public static void addValueToCache(String key, Object value) {
		MemoryStore.add(key, value);
	}
}
