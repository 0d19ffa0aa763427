package kd.bos.cache;

/** How the distributed cache fails over; the one Redis server here has no replica to fail over to. */
public class DistributeCacheHAPolicy {
}
