/*
 * Keeps each value with its expiry time in a concurrent map. Reads return null once that time has
 * passed, but expired entries stay in the map until their key is put again.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A cache in this process's memory whose entries expire after the configured timeout. */
public class LocalMemoryCache {
	private final Map<String, Object[]> entries = new ConcurrentHashMap<>();
	private final long timeoutMillis;

	LocalMemoryCache(CacheConfigInfo info) {
		timeoutMillis = info.timeout * 1000L;
	}

	public Object get(String key) {
		Object[] entry = entries.get(key);
		if (entry == null || (long) entry[1] < System.currentTimeMillis()) {
			return null;
		}
		return entry[0];
	}

	public void put(String key, Object value) {
		// A 3600-second timeout put at time t expires at t + 3,600,000 ms.
		entries.put(key, new Object[] { value, System.currentTimeMillis() + timeoutMillis });
	}
}
