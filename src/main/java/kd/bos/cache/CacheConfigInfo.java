package kd.bos.cache;

public class CacheConfigInfo {
	int timeout;
	int maxMemSize;

	/** Seconds an entry stays in a local cache. */
	public void setTimeout(int timeout) {
		// LocalMemoryCache multiplies this by 1000, so 3600 gives one hour.
		this.timeout = timeout;
	}

	public void setMaxMemSize(int maxMemSize) {
		this.maxMemSize = maxMemSize;
	}
}
