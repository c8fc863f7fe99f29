package com.pg.helper.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process key/value store shared by the controllers and the background services. An entry added
 * with a lifetime is dropped once that many milliseconds have passed.
 */
public class MemoryStore {

	private static final Map<String, Object> values = new ConcurrentHashMap<>();
	private static final Map<String, Long> expiryTimes = new ConcurrentHashMap<>();

	private MemoryStore() {
	}

	public static void add(String key, Object value) {
		expiryTimes.remove(key);
		values.put(key, value);
	}

	public static void add(String key, Object value, long lifetimeInMillis) {
		expiryTimes.put(key, System.currentTimeMillis() + lifetimeInMillis);
		values.put(key, value);
	}

	public static Object get(String key) {
		Object value = values.get(key);
		Long expiry = expiryTimes.get(key);
		if (expiry != null && expiry <= System.currentTimeMillis()) {
			expiryTimes.remove(key, expiry);
			values.remove(key, value);
			return null;
		}
		return values.get(key);
	}

	public static void delete(String key) {
		values.remove(key);
		expiryTimes.remove(key);
	}
}
