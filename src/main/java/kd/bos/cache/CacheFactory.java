/*
 * One shared factory hands out caches. Each distributed cache is a new wrapper over its region,
 * while local caches are kept per region and type, so callers asking for the same pair share one
 * instance.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static final CacheFactory common = new CacheFactory();
	private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return common;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return new DistributeSessionlessCache(region);
	}

	public LocalMemoryCache getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
		// Only the first call for a region and type uses its config; later calls get the existing
		// cache.
		return localCaches.computeIfAbsent(region + "." + type, key -> new LocalMemoryCache(info));
	}
}
