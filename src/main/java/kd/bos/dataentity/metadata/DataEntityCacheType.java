package kd.bos.dataentity.metadata;

/**
 * How cached entities are handed out. DynamicObjectType defaults to Copy.
 */
public enum DataEntityCacheType {
	/** Cached entities are handed out as they are. */
	Share,
	/** Each read gets a copy of the cached entity; the default. */
	Copy
}
