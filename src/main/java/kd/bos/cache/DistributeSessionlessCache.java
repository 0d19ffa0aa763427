package kd.bos.cache;

import java.util.Map;

import redis.clients.jedis.RedisClient;

/** The distributed cache: a Redis server at the system properties redis.host and redis.port. */
public class DistributeSessionlessCache {
	/**
	 * One client is shared by every instance. The host and port are read once, when the class
	 * loads.
	 */
	private static final RedisClient redis = RedisClient.create(System.getProperty("redis.host", "localhost"),
			Integer.getInteger("redis.port", 6379));
	private final String region;

	DistributeSessionlessCache(String region) {
		this.region = region;
	}

	private String key(String key) {
		// A null region leaves keys unprefixed.
		return region == null ? key : region + ":" + key;
	}

	/** The fields of the hash at the key. */
	public Map<String, String> getAll(String key) {
		return redis.hgetAll(key(key));
	}

	public void put(String key, String field, String value) {
		redis.hset(key(key), field, value);
	}
}
