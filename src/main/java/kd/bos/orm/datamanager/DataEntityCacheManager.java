/*
 * Every key starts from the type's extend name. Entities and not-found marks are stored under
 * typeKey, which for basedata also carries a hash of the reference properties, so types with
 * different reference targets keep separate entries. Each filter's pk list goes into one map
 * stored under extendName + ".filter". The account id comes from the calling thread's
 * RequestContext, so the manager must be built, and put called, where that context is set.
 */
package kd.bos.orm.datamanager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Keeps the entities of a type, the pks not found and the pk lists of filters in the account's local
 * cache, and registers each cached type under its table in the distributed cache.
 */
public class DataEntityCacheManager {
	private final DynamicObjectType type;
	private final LocalMemoryCache cache;
	private final String typeKey;

	public DataEntityCacheManager(DynamicObjectType type) {
		this.type = type;
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(3600);
		info.setMaxMemSize(300);
		// One cache per account, with a one-hour timeout, is created by the first manager; later
		// managers reuse it. A basedata type with extend name N and hash H stores pk 7 under
		// "N#H:7".
		cache = CacheFactory.getCommonCacheFactory().getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), "bd", info);
		typeKey = type instanceof BasedataEntityType
				? type.getExtendName() + "#" + ((BasedataEntityType) type).createRefPropsHashValue(false)
				: type.getExtendName();
	}

	/** The cached entities, keyed by the pks asked. */
	public Map<Object, Object> get(Object[] pks) {
		Map<Object, Object> map = new HashMap<>();
		for (Object pk : pks) {
			// Null, missing and expired pks are left out of the map rather than mapped to null.
			Object dataEntity = pk == null ? null : cache.get(typeKey + ":" + pk);
			if (dataEntity != null) {
				map.put(pk, dataEntity);
			}
		}
		return map;
	}

	public void put(DynamicObject[] dataEntitys) {
		for (DynamicObject dataEntity : dataEntitys) {
			cache.put(typeKey + ":" + dataEntity.getPkValue(), dataEntity);
		}
		// The Redis key is the account id, a dot and the lowercased table name; in that hash,
		// field typeKey maps to the type name.
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy())
				.put(RequestContext.get().getAccountId() + "." + type.getAlias().toLowerCase(), typeKey, type.getName());
	}

	public void putNotExistPKs(Object[] pks, DynamicObject[] found) {
		Set<String> foundPks = new HashSet<>();
		for (DynamicObject dataEntity : found == null ? new DynamicObject[0] : found) {
			// Pks are compared as text so numeric types match; a null pk in pks throws
			// NullPointerException.
			foundPks.add(dataEntity.getPkValue().toString());
		}
		for (Object pk : pks) {
			if (!foundPks.contains(pk.toString())) {
				cache.put(typeKey + ":notexist:" + pk, Boolean.TRUE);
			}
		}
	}

	public boolean isNotExistPK(Object pk) {
		return cache.get(typeKey + ":notexist:" + pk) != null;
	}

	@SuppressWarnings("unchecked")
	public Object[] getCachePks(QFilter[] filters) {
		// All of a type's filter lists share one entry that expires an hour after the map was
		// first stored; later putCachePks calls do not renew it.
		Map<String, Object[]> pksByFilter = (Map<String, Object[]>) cache.get(type.getExtendName() + ".filter");
		return pksByFilter == null ? null : pksByFilter.get(filterKey(filters));
	}

	@SuppressWarnings("unchecked")
	public void putCachePks(QFilter[] filters, Object[] pks) {
		Map<String, Object[]> pksByFilter = (Map<String, Object[]>) cache.get(type.getExtendName() + ".filter");
		if (pksByFilter == null) {
			pksByFilter = new ConcurrentHashMap<>();
			cache.put(type.getExtendName() + ".filter", pksByFilter);
		}
		pksByFilter.put(filterKey(filters), pks);
	}

	/** The filters' text joined with ',', or "null" when there are none. */
	private static String filterKey(QFilter[] filters) {
		// Null filters are dropped, so [f, null] and [f] share a key.
		return filters == null || filters.length == 0 ? "null"
				: Arrays.stream(filters).filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining(","));
	}
}
