/*
 * Reads business entities by primary key or by filter through the per-type data manager,
 * optionally loading their referenced data afterwards, and wraps each public entry point in an
 * EntityTracer span that gets input and result tags only when the span is realtime. The
 * loadFromCache family turns filters into a primary-key list, which it caches per filter, then
 * serves entities from DataEntityCacheManager. It falls back to database reads for bill types,
 * blacklisted tables, oversized requests and cache misses, and returns results in input-key order.
 * Batch reads of a fixed set of metadata entities in a gray app group also read the gray tables
 * and merge both results. The only shared mutable state is the volatile cache blacklist, which is
 * rebuilt whenever its configuration key changes.
 */
package kd.bos.data;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BusinessDataReader {
	/**
	 * Span type and operation names for EntityTracer, followed by the tag keys used on those
	 * spans.
	 */
	private static final String SPAN_TYPE_READER = "datareader";
	private static final String LOAD = "load";
	private static final String LOADSINGLE = "loadSingle";
	private static final String LOADHEAD = "loadHead";
	private static final String LOADFROMCACHE = "loadFromCache";
	private static final String LOADREFENCE = "loadRefence";
	private static final String READ = "read";
	private static final String PARAM_PK = "pk";
	private static final String PARAM_TYPE = "type";
	private static final String PARAM_DT = "dt";
	private static final String PARAM_PKARRAY = "pkArray";
	private static final String PARAM_SELECTFIELDS = "selectFields";
	private static final String PARAM_FILTERS = "filters";
	private static final String PARAM_START = "start";
	private static final String PARAM_LIMIT = "limit";
	private static final String PARAM_LOADREFENCE = "loadRefence";
	private static final String PARAM_RESULT = "result";

	private static Log log = LogFactory.getLog(BusinessDataReader.class);
	/**
	 * Replaced as a whole by readBasedataCacheBlackList and never modified after publication, so a
	 * reader sees either the old list or the new one. Entries are compared against the lowercased
	 * alias of the entity type.
	 */
	private static volatile List<String> basedataCacheBlackList ;
	/**
	 * Appended to every rebuilt blacklist, so this table bypasses the cache even when the
	 * configured list is empty.
	 */
	private static String[] defaultBasedataCacheBlackList = {"t_sch_job"};
	static {
		// Reads the list once at class load, then rebuilds it each time the configuration key
		// changes at runtime.
		readBasedataCacheBlackList();
		ConfigurationUtil.observeChange("basedata.loadfromcache.blacklist", (key, newValue) -> readBasedataCacheBlackList());
	}

    /**
     * Rebuilds the blacklist from a JSON array in the system property; a blank or missing property
     * gives just the default entries.
     */
    private static void readBasedataCacheBlackList(){
        String cacheBlackList = System.getProperty("basedata.loadfromcache.blacklist");
        List<String> blackList;
        if (StringUtils.isNotBlank(cacheBlackList)) {
            blackList = SerializationUtils.fromJsonString(cacheBlackList, List.class);
        } else {
            blackList = new ArrayList<>();
        }
        blackList.addAll(Arrays.asList(defaultBasedataCacheBlackList));
        // Assigned only after the defaults are added, so no reader sees a half-built list.
        basedataCacheBlackList = blackList;
    }
	
	/**
	 * Loads one entity with its references and all of its data, not just the header; returns null
	 * when the data manager finds nothing.
	 */
	public static DynamicObject loadSingle(Object pk, @Nonnull DynamicObjectType type) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOADSINGLE);
		try(span) {
			if (span.isRealtime()) {
				span.addTag(PARAM_TYPE, type.getName());
				span.addTag(PARAM_PK, String.valueOf(pk));
			}
			DynamicObject result = (DynamicObject) read(pk, type, Boolean.TRUE, false);
			if (span.isRealtime()) {
				span.addLocaleTag(PARAM_DT, type);
				span.addLocaleTag(PARAM_RESULT, result);
			}
			return result;
		}
	}
	
	@SuppressWarnings({ "unused", "unchecked" })
	public static DynamicObject loadSingle(Object pk, DynamicObjectType type, int start, int limit) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOADSINGLE);
        try(span) {
        	if (span.isRealtime()) {
        		span.addTag(PARAM_TYPE, type.getName());
        		span.addTag(PARAM_PK, String.valueOf(pk));
        		span.addTag(PARAM_START, String.valueOf(start));
        		span.addTag(PARAM_LIMIT, String.valueOf(limit));
        	}
        	DynamicObject result = (DynamicObject) read(pk, type, Boolean.TRUE, start, limit);
        	if (span.isRealtime()) {
        		span.addLocaleTag(PARAM_DT, type);
        		span.addLocaleTag(PARAM_RESULT, result);
        	}
        	return result;
        }
	}

	/**
	 * Unlike the head-only overload, this read never calls setSelectHeadOnly. The
	 * loadReferenceData parameter is unboxed, so passing null throws NullPointerException.
	 */
	private static Object read(Object pk, IDataEntityType type, Boolean loadReferenceData, int start, int limit) {
		IDataManager dataManager = DataManagerUtils.getDataManager(type);
		if (start > 0) dataManager.setStartRowIndex(start);
		if (limit > 0) dataManager.setPageSize(limit);
		Object obj = dataManager.read(pk);
		// Reference loading is skipped when the key matched nothing and obj is null.
		if (loadReferenceData && obj != null) {
			loadRefence(new Object []{obj}, type);
		}
		return obj;
	}

	/**
	 * Same as the one-argument loadSingle, except the caller chooses whether to load references. A
	 * null Boolean fails when it is unboxed in read.
	 */
	public static DynamicObject loadSingle(Object pk, DynamicObjectType type, Boolean loadReferenceData) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOADSINGLE);
		try(span) {
			if (span.isRealtime()) {
				span.addTag(PARAM_TYPE, type.getName());
				span.addTag(PARAM_PK, String.valueOf(pk));
				span.addTag(PARAM_LOADREFENCE, String.valueOf(loadReferenceData));
			}
			DynamicObject result = (DynamicObject) read(pk, type, loadReferenceData, false);
			if (span.isRealtime()) {
				span.addLocaleTag(PARAM_DT, type);
				span.addLocaleTag(PARAM_RESULT, result);
			}
			return result;
		}
	}

	/**
	 * Identical to loadSingle except that the data manager is told to read the header only.
	 */
	public static DynamicObject loadHead(Object pk, DynamicObjectType type) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOADHEAD);
		try(span) {
			if (span.isRealtime()) {
				span.addTag(PARAM_TYPE, type.getName());
				span.addTag(PARAM_PK, String.valueOf(pk));
			}
			DynamicObject result = (DynamicObject) read(pk, type, Boolean.TRUE, true);
			if (span.isRealtime()) {
				span.addLocaleTag(PARAM_DT, type);
				span.addLocaleTag(PARAM_RESULT, result);
			}
			return result;
		}
	}

	/**
	 * Batch read without references or paging; the result is reordered to follow pkArray.
	 */
	public static Object[] load(Object[] pkArray, IDataEntityType type) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOAD);
		try(span) {
			if (span.isRealtime()) {
				span.addTag(PARAM_TYPE, type.getName());
			}
			Object[] result = read(type, pkArray, false, 0, 0);
			if (span.isRealtime()) {
				span.addLocaleTag(PARAM_PKARRAY, pkArray);
				span.addLocaleTag(PARAM_DT, type);
				span.addLocaleTag(PARAM_RESULT, result);
			}
			return result;
		}
	}

	/**
	 * Delegates with start and limit 0, which means no paging.
	 */
	public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type, Boolean loadReferenceData) {
		return load(pkArray, type, loadReferenceData, 0, 0);
	}
	
	@SuppressWarnings({ "unchecked", "unused" })
	public static DynamicObject[] load(@Nonnull Object[] pkArray, @Nonnull DynamicObjectType type, Boolean loadReferenceData, int start, int limit) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOAD);
        try(span) {
        	if (span.isRealtime()) {
        		span.addTag(PARAM_TYPE, type.getName());
        		span.addLocaleTag(PARAM_PKARRAY, pkArray);
                span.addTag(PARAM_LOADREFENCE, String.valueOf(loadReferenceData));
                span.addTag(PARAM_START, String.valueOf(start));
                span.addTag(PARAM_LIMIT, String.valueOf(limit));
        	}
        	DynamicObject[] result = (DynamicObject[]) read(type, pkArray, loadReferenceData, start, limit);
        	if (span.isRealtime()) {
        		span.addLocaleTag(PARAM_DT, type);
        		span.addLocaleTag(PARAM_RESULT, result);
        	}
        	return result;
        }
	}

	/**
	 * Loads references by default; callers that do not need them should pass false to the
	 * three-argument overload.
	 */
	public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, DynamicObjectType dt) {
		return loadFromCache(pkArray, dt, true);
	}

    /**
     * Resolves the filters to a primary-key list, then serves the entities through the key-based
     * cache overload, which loads references.
     */
    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOADFROMCACHE);
		try (span) {
			if (span.isRealtime()) {
				span.addTag(PARAM_TYPE, type.getName());
				span.addLocaleTag(PARAM_FILTERS, filters);
			}
			// 查询所有的pk
			List<Object> idList = new ArrayList<>();
			Object[] pks = null;
			// Takes a shortcut only for exactly one non-null filter on "id" with no nested
			// filters. For example, "id in (1,2,2)" gives the keys [1,2] after duplicates are
			// removed, and "id = 5" gives [5]. Other operators, or expression values, leave pks
			// null so the general path runs.
			boolean singleIdFilter = filters != null && filters.length == 1 && filters[0] != null
					&& filters[0].getProperty().equals("id") && filters[0].getNests(false).isEmpty();
			if (singleIdFilter) {
				// 单一的主键过滤条件，直接取过滤值作为pk
				if ("in".equals(filters[0].getCP()) && !filters[0].isExpressValue()) {
					pks = QFilterUtil.getWithoutDuplicateInValues(filters[0].getValue());
				} else if ("=".equals(filters[0].getCP()) && !filters[0].isExpressValue()) {
					pks = new Object[] { filters[0].getValue() };
				}
			}
			// The general path first looks for the key list cached under these filters. On a miss
			// it queries distinct ids from the database and caches the list for the next call.
			if (pks == null) {
				DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
				pks = cacheManager.getCachePks(filters);
				if (pks == null) {
					try (DataSet ds = ORM.create().queryDataSet("BusinessDataServiceHelper.LoadFromCache", type.getName(), "id", filters,
							null, -1, WithEntityEntryDistinctable.get())) {
						ds.forEach((row) -> {
							idList.add(row.get(0));
						});
					}
					pks = idList.toArray();
					cacheManager.putCachePks(filters, pks);
				}
				// Diagnostic output only; it runs solely on the general path and returns at once
				// unless the tenant property enables it.
				outDebugLog(type, filters, pks);
			}
			return loadFromCache(pks, type);
		}
	}

	@SuppressWarnings("unchecked")
	private static void outDebugLog(DynamicObjectType type, QFilter[] filters, Object[] pks) {
		String loadCacheEnable = SystemPropertyUtils.getProptyByTenant("businessdatareader.loadfromcache.log", RequestContext.get().getTenantId());
		if (!"true".equalsIgnoreCase(loadCacheEnable)) {
		    return;
		}
		StringBuilder sb = new StringBuilder(32);
		sb.append("loadfromcache.log:");
		sb.append(" type.getExtendName():").append(type.getExtendName());
		sb.append(" | type.getProperties().size():").append(type.getProperties().size());

		StringBuilder filterKey = new StringBuilder(16);
		// Null or empty filters print as "null". Null entries are skipped, and the trailing comma
		// is removed when something was appended.
		if (filters == null || filters.length == 0) {
			filterKey.append("null");
		} else {
			for (int i = 0; i < filters.length; i++) {
				if (filters[i] == null) {
					continue;
				}
				filterKey.append(filters[i]).append(',');
			}
			if (filterKey.length() > 1) {
				filterKey.deleteCharAt(filterKey.length() - 1);
			}
		}
		sb.append(" | filterlocalcachekey: ").append(filterKey);
		// The counter starts at 1 and breaks once it passes 10, so at most the first ten keys are
		// logged.
		int i = 1;
		sb.append(" | pks[10]:");
		for (Object pk : pks) {
			if (i > 10) {
				break;
			}
			sb.append(pk.toString()).append(",");
			i++;
		}
		String rootType = type.getAlias().toLowerCase();
		// The distributed cache is read as a hash under "accountId.rootalias", and only its field
		// names are logged.
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null,
				new DistributeCacheHAPolicy());
		String rootCacheKey = RequestContext.get().getAccountId() + "." + rootType.toLowerCase();
		Map<String, String> subTypes = cache.getAll(rootCacheKey);
		sb.append(" | subtype keys: ");
		for (String key : subTypes.keySet()) {
			sb.append(key).append(",");
		}

		// These settings matter only if this call is the one that creates the account's local "bd"
		// cache; otherwise the existing cache is returned.
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(3600);
		info.setMaxMemSize(300);
		LocalMemoryCache rootCache = CacheFactory.getCommonCacheFactory().getOrCreateLocalMemoryCache(
				RequestContext.get().getAccountId(), "bd", info);
		String rootFilterType = rootType + ".filter";
		Map<String, Object[]> filterCache = (Map<String, Object[]>) rootCache.get(rootFilterType);
		sb.append(" | localcacheKey(rootTYpe) - ").append(rootFilterType).append(":");
		if (filterCache != null) {
			i = 0;
			for (Object pk : pks) {
				if (i > 10) {
					break;
				}
				sb.append(pk.toString()).append("-").append(filterCache.get(pk));
				i++;
			}
		}
		// Repeats the lookup under the extend name, so the log shows the root-type and subtype
		// filter entries side by side.
		rootFilterType = type.getExtendName() + ".filter";
		filterCache = (Map<String, Object[]>) rootCache.get(rootFilterType);
		sb.append(" | localcacheKey(subType) - ").append(rootFilterType).append(":");
		if (filterCache != null) {
			i = 0;
			for (Object pk : pks) {
				if (i > 10) {
					break;
				}
				sb.append(pk.toString()).append("-").append(filterCache.get(pk));
				i++;
			}
		}
		sb.append("check rootType and subType are the same");
		log.info(sb.toString());
	}
	
	/**
	 * 加载单个实体
	 * @param pk 主键ID
	 * @param entityName 实体编码
	 * @param selectProperties 需要展示的字段
	 * @return DynamicObject
	 */
	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOADSINGLE);
		try(span) {
			if (span.isRealtime()) {
				span.addTag(PARAM_TYPE, entityName);
				span.addTag(PARAM_PK, String.valueOf(pk));
                span.addTag(PARAM_SELECTFIELDS, selectProperties);
			}
			DynamicObjectType type = getSubEntityType(entityName, selectProperties);
			return loadSingle(pk, type);
		}
	}
	
	/**
	 * 加载实体
	 * @param entityName 实体编码
	 * @param selectProperties 需要展示的字段
	 * @param filters 过滤条件
	 * @return Map<Object, DynamicObject>
	 */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOADFROMCACHE);
		try(span) {
			if (span.isRealtime()) {
				span.addTag(PARAM_TYPE, entityName);
                span.addTag(PARAM_SELECTFIELDS, selectProperties);
				span.addLocaleTag(PARAM_FILTERS, filters);
			}
			DynamicObjectType type = getSubEntityType(entityName, selectProperties);
			return loadFromCache(type, filters);
		}
	}
	
	/**
	 * Splits on commas and trims, and the set removes duplicates: "number, name ,number" becomes
	 * {number, name}. A null selectProperties throws at split.
	 */
	private static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
		String[] properties = selectProperties.split(",");
		Set<String> select = new HashSet<>(properties.length);
		for (String prop : properties)
			select.add(prop.trim());
		return EntityMetadataCache.getSubDataEntityType(entityName, select);
	}

	/**
	 * Returns entities keyed by primary key, in pkArray order. Keys with no entity are left out,
	 * and a repeated key appears once.
	 */
	public static Map<Object, DynamicObject> loadFromCache(@Nonnull Object[] pkArray, @Nonnull DynamicObjectType dt, boolean loadReferenceData) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOADFROMCACHE);
        try(span) {
        	if (span.isRealtime()) {
        		span.addTag(PARAM_TYPE, dt.getName());
        		span.addLocaleTag(PARAM_PKARRAY, pkArray);
                span.addTag(PARAM_LOADREFENCE, String.valueOf(loadReferenceData));
        	}
        	// Keyed by pk.toString(), so a Long 5 in pkArray and a pk value of 5 of another type
        	// still match when results are collected below.
        	Map<String, DynamicObject> oDynamicObject = new HashMap<>();
        	ISimpleProperty primaryKey = dt.getPrimaryKey();
        	// Bill types that are not basedata bypass the cache entirely and are read from the
        	// database without references.
        	if (dt instanceof BillEntityType && !(dt instanceof BasedataEntityType)) {
        		DynamicObject[] objects = load(pkArray, dt, Boolean.FALSE);
        		putDynamicObjectToMap(dt, oDynamicObject, objects);
        	} else if (basedataCacheBlackList != null && basedataCacheBlackList.contains(dt.getAlias().toLowerCase())) {
        		DynamicObject[] data = load(pkArray, dt, Boolean.FALSE);
        		putDynamicObjectToMap(dt, oDynamicObject, data);
			} else if (isCacheFlowControl(dt, pkArray)) {
				DynamicObject[] data = load(pkArray, dt, Boolean.FALSE);
				putDynamicObjectToMap(dt, oDynamicObject, data);
				log.info(String.format("load data %s(%s) exceeds the cache configured limit.", dt.getName(), pkArray.length));
			} else {
				if (dt instanceof BasedataEntityType) {
					((BasedataEntityType) dt).createRefPropsHashValue(false);
				}
				List<Object> notFindFromCachePkArray = new ArrayList<>();
				DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
				// A single batch cache lookup; keys absent from the returned map count as misses
				// below.
				Map<Object, Object> cacheMap = cacheManager.get(pkArray);

				for (Object pk : pkArray) {
					DynamicObject dataEntity = (DynamicObject) cacheMap.get(pk);
					// A cached entity whose state is marked changed is not returned and falls
					// through to the miss handling.
					if (dataEntity != null && !dataEntity.getDataEntityState().isChanged()) {
						// Share-type caches hand out the cached instance itself. Other types get a
						// new instance of dt with every property value set from the cached entity,
						// and are dropped if its key is null.
						boolean bShare = dt.getCacheType().equals(DataEntityCacheType.Share);
						Object pkValue = primaryKey.getValueFast(dataEntity);
						if ((bShare) && (pkValue != null)) {
							oDynamicObject.put(pkValue.toString(), dataEntity);
						} else {
							DynamicObject newobj = dt.createInstance();
							for (IDataEntityProperty prop : dt.getProperties()) {
								prop.setValue(newobj, prop.getValue(dataEntity));
							}
							pkValue = primaryKey.getValueFast(newobj);
							if (pkValue != null) {
								oDynamicObject.put(pkValue.toString(), newobj);
							}
						}
					} else if ((pk != null) && (!cacheManager.isNotExistPK(pk))) {
						notFindFromCachePkArray.add(pk);
					}
				}
				
				// All misses are read in one batch and cached. If fewer entities come back than
				// were requested, the keys are passed to putNotExistPKs. For example, 3 misses
				// with 2 rows found record the unmatched key.
				if (!notFindFromCachePkArray.isEmpty()) {
					DynamicObject[] notCachedObjects = load(notFindFromCachePkArray.toArray(), dt, Boolean.FALSE);
					putDynamicObjectToMap(dt, oDynamicObject, notCachedObjects);
					cacheManager.put(notCachedObjects);
					if ((notCachedObjects == null) || (notFindFromCachePkArray.size() > notCachedObjects.length)) {
						cacheManager.putNotExistPKs(notFindFromCachePkArray.toArray(), notCachedObjects);
					}
				}
			}
        	// Walks pkArray in order, looks each key up by string, and keys the output by the
        	// entity's real pk value. For example, pkArray [3,1,3] with both found gives {3,1}.
        	Map<Object, DynamicObject> orderedDynamicObject = new LinkedHashMap<>();
        	for (Object pk : pkArray) {
        		if (pk != null) {
        			DynamicObject dynamicObject = oDynamicObject.get(pk.toString());
        			if (dynamicObject != null) {
        				orderedDynamicObject.put(primaryKey.getValueFast(dynamicObject), dynamicObject);
        			}
        		}
        	}
        	DynamicObject[] results = orderedDynamicObject.values().toArray(new DynamicObject[0]);
        	// References are loaded once, over the combined cached and database results.
        	if (loadReferenceData && results.length > 0) {
        		loadRefence(results, dt);
        	}

			// Diagnostic only: when the tenant log property is enabled, compares the runtime type
			// of the first result with the requested type.
			String loadCacheEnable = SystemPropertyUtils.getProptyByTenant("businessdatareader.loadfromcache.log",
					RequestContext.get().getTenantId());
			if (results.length > 0 && "true".equalsIgnoreCase(loadCacheEnable)) {
				DynamicObjectType dataType = results[0].getDynamicObjectType();
				StringBuilder sb = new StringBuilder(30);
				if (!dataType.getExtendName().equals(dt.getExtendName())) {
					sb.append("dataType.getName():").append(dataType.getName()).append("   -   type.getName():")
							.append(dt.getName());
					sb.append(" | dataType.getExtendName():").append(dataType.getExtendName())
							.append("   -   type.getExtendName():").append(dt.getExtendName());
				}
				if(dataType.getProperties().size() != dt.getProperties().size()) {
					sb.append(" dataType.getProperties().size():").append(dataType.getProperties().size());
					sb.append("   dt.getProperties().size():").append(dt.getProperties().size());
				}
				sb.append(" properties: ");
				// Lists each requested property next to the matching property in the result type,
				// or " null " when that type does not contain it.
				for (int i = 0; i < dt.getProperties().size(); i++) {
					IDataEntityProperty property = dt.getProperties().get(i);
					if (dataType.getProperties().contains(property)) {
						sb.append(property.getName()).append("-")
								.append(dataType.getProperties().get(dataType.getProperties().indexOf(property)).getName()).append(",");
					} else {
						sb.append(property.getName()).append("-").append(" null ").append(",");
					}
				}
				log.info(sb.toString());
			}

			if (span.isRealtime()) {
				span.addLocaleTag(PARAM_DT, dt);
				span.addLocaleTag("result.size", orderedDynamicObject.size());
				span.addLocaleTag(PARAM_RESULT, orderedDynamicObject);
			}
			return orderedDynamicObject;
		}
	}

	/**
	 * Works like the filter-based overload but uses the full main entity type, has no single-id
	 * shortcut and writes no diagnostic log; references are loaded.
	 */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOADFROMCACHE);
		try (span) {
			if (span.isRealtime()) {
				span.addTag(PARAM_TYPE, entityName);
				span.addLocaleTag(PARAM_FILTERS, filters);
			}
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
			List<Object> idList = new ArrayList<>();
			DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
			Object[] pks = cacheManager.getCachePks(filters);
			if (pks == null) {
				try (DataSet ds = ORM.create().queryDataSet("BusinessDataReader.LoadFromCache",
						entityName, "id", filters, null, -1, WithEntityEntryDistinctable.get())) {
					ds.forEach((row) -> {
						idList.add(row.get(0));
					});
				}
				pks = idList.toArray();
				cacheManager.putCachePks(filters, pks);
			}
			return loadFromCache(pks, dataEntityType);
		}
	}

	/**
	 * Public single read that returns the entity as Object; like the other single reads, it reads
	 * the full entity and not just the header.
	 */
	public static Object read(Object pk, @Nonnull IDataEntityType type, Boolean loadReferenceData) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, READ);
		try (span) {
			if (span.isRealtime()) {
				span.addTag(PARAM_TYPE, type.getName());
				span.addTag(PARAM_PK, String.valueOf(pk));
				span.addTag(PARAM_LOADREFENCE, String.valueOf(loadReferenceData));
			}
			Object result = read(pk, type, loadReferenceData, false);
			if (span.isRealtime()) {
				span.addLocaleTag(PARAM_DT, type);
				span.addLocaleTag(PARAM_RESULT, result);
			}
			return result;
		}
	}

	/**
	 * Indexes entities by the string form of their primary key; entities with a null key are
	 * skipped, and a later entity with the same key replaces an earlier one.
	 */
	@SuppressWarnings("unchecked")
	private static void putDynamicObjectToMap(DynamicObjectType dt, Map<String, DynamicObject> oDynamicObject,
			DynamicObject[] objects) {
		ISimpleProperty primaryKey = dt.getPrimaryKey();
		for (DynamicObject o : objects) {
			Object pkValue = primaryKey.getValueFast(o);
			if (pkValue != null) {
				oDynamicObject.put(pkValue.toString(), o);
			}
		}
	}

	/**
	 * Sets selectHeadOnly on every call, so a false value explicitly asks for the full entity.
	 */
	private static Object read(Object pk, IDataEntityType type, Boolean loadReferenceData, boolean selectHeadOnly) {
		IDataManager dataManager = DataManagerUtils.getDataManager(type);
		dataManager.setSelectHeadOnly(selectHeadOnly);
		Object obj = dataManager.read(pk);
		if (loadReferenceData && obj != null) {
			loadRefence(new Object[] { obj }, type);
		}
		return obj;
	}

	/**
	 * 加载引用数据
	 */
	public static void loadRefence(Object[] dataEntitys, IDataEntityType type) {
        EntityTraceSpan span = null;
        try {
            span = EntityTracer.create(SPAN_TYPE_READER, LOADREFENCE);
            if (span.isRealtime()) {
                span.addTag(PARAM_TYPE, type.getName());
                span.addLocaleTag("dataEntitys", dataEntitys);
            }
            CachedLoadReferenceObjectManager manager = new CachedLoadReferenceObjectManager(type, Boolean.FALSE);
            manager.Load(dataEntitys);
        } catch (RuntimeException e) {
            if (span != null) {
                span.addTag(PARAM_TYPE, type.getName());
                span.addLocaleTag("dataEntitys", dataEntitys);
                span.throwException(e);
            }
            throw e;
        } finally {
            if (span != null) {
                span.close();
            }
        }
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object[] read(@Nonnull IDataEntityType type, Object[] pkArray, boolean loadReferenceData, int start,
			int limit) {
		Object[] objects = readObject(pkArray,type, start, limit);
		IDataEntityType det = type;
		if (!isGrayFeatureMetaType(type.getName())) {
			Object[] results = sortObjectsByPks(type, pkArray, objects);
			if (loadReferenceData && (results != null) && (results.length > 0)) {
				loadRefence(results, det);
			}
			return results;
		}
		// 灰度升级特性的实体，要加载新旧表的数据
		try {
			// Aliases are changed on the object returned by clone, so the header alias of type
			// itself is left as it was.
			det = (IDataEntityType) type.clone();
		} catch (CloneNotSupportedException e) {
			throw new KDException(e, BosErrorCode.bOS, new Object[] { e.getMessage() });
		}
		// In a gray group an alias t_x becomes t_x_ followed by the current app group name; the
		// entry tables of collection properties are renamed the same way.
		det.setAlias(getGrayTableName(det.getAlias()));

		List<ICollectionProperty> collProperties = det.getProperties().getCollectionProperties(true);
		for (ICollectionProperty collProp : collProperties) {
			if (collProp.getItemType() != null) {
				IDataEntityType collEntityType = collProp.getItemType();
				collEntityType.setAlias(getGrayTableName(collEntityType.getAlias()));
			}
		}
		Object[] grayObjects = readObject(pkArray,det, start, limit);
		// Gray rows replace original rows with the same key, and gray-only rows are appended.
		Object[] newObjects = mergeObject(objects, grayObjects);
		// 根据pk重新排序
		Object[] results = sortObjectsByPks(type,pkArray,newObjects);
		if (loadReferenceData && (results != null) && (results.length > 0)) {
			loadRefence(results, det);
		}
		return results;
	}

	@SuppressWarnings("unchecked")
	private static Object[] sortObjectsByPks(IDataEntityType type, Object[] pkArray,Object[] newObjects){
		// 根据pk排序
		if (pkArray.length <= 1 || newObjects.length <= 1) {
			return newObjects;
		}
		try {
			Map<String, List<Object>> oDynamicObject = new LinkedHashMap<>();
			ISimpleProperty primaryKey = type.getPrimaryKey();
			for (Object o : newObjects) {
				Object pkValue = primaryKey.getValueFast(o);
				if (pkValue != null) {
					// Groups objects by key string, so several rows with one key stay together and
					// keep their relative order.
					oDynamicObject.putIfAbsent(pkValue.toString(), new ArrayList<>());
					oDynamicObject.get(pkValue.toString()).add(o);
				}
			}
			List<Object> orderDynamicObject = new ArrayList<>(newObjects.length);
			for (Object pk : pkArray) {
				if (pk != null) {
					List<Object> pkData = oDynamicObject.get(pk.toString());
					if (pkData != null) {
						orderDynamicObject.addAll(pkData);
						// Removing the group after its first use stops a key repeated in pkArray
						// from emitting the same objects twice.
						oDynamicObject.remove(pk.toString());
					}
				}
			}
			// The array takes the first object's runtime class, so callers can cast the result to
			// a typed array such as DynamicObject[]. Elements of a different class make arraycopy
			// throw, and the catch block then returns the unsorted input.
			Object[] returnObjects = (Object[])createArray(newObjects[0].getClass(), orderDynamicObject.size());
			System.arraycopy(orderDynamicObject.toArray(),0,returnObjects,0,returnObjects.length);
			if (newObjects.length == returnObjects.length) {
				return returnObjects;
			}
			// 排序后数量不一致时返回未排序的结果
			return newObjects;
		}catch (Exception e){
			log.error("根据pk排序出现异常，pkArray = {}" ,Arrays.toString(pkArray),e);
			return newObjects;
		}

	}

	private static Object createArray(Class obj, int size){
        return Array.newInstance(obj,size);
    }
	
	/**
	 * 合并存储新旧表的数据
	 */
	private static Object[] mergeObject(Object[] objects, Object[] grayObjects) {
		// 如果两次查询结果，都为空，直接返回空
		if (objects == null && grayObjects == null) {
			return null;
		}
		// 如果仅旧表有数据，新表没数据，直接返回旧表数据
		if (grayObjects == null || grayObjects.length == 0) {
			return objects;
		}
		// 如果仅新表有数据，旧表没数据，直接返回新表数据
		if (objects == null || objects.length == 0) {
			return grayObjects;
		}
		Map<Object, Object> grayObjMap = new HashMap<Object, Object>(30);
		// 新表数据放入map中
		for (Object grayObject : grayObjects) {
			IDataEntityBase dataEntity = (IDataEntityBase) grayObject;
			grayObjMap.put(dataEntity.getPkValue(), dataEntity);
		}
		// 旧表数据更新为新表数据
		for (int i = 0; i < objects.length; i++) {
			IDataEntityBase dataEntity = (IDataEntityBase) objects[i];
			Object pk = dataEntity.getPkValue();
			if (grayObjMap.containsKey(pk)) {
				objects[i] = grayObjMap.remove(pk);
			}
		}
		// 检查map中是否还有遗漏的新表数据
		if (grayObjMap.size() == 0) {
			return objects;
		}
		// 添加遗漏的数据
		Object[] newObjs = Arrays.copyOf(objects, objects.length + grayObjMap.size());
		int i = objects.length;
		for (Object obj : grayObjMap.values()) {
			newObjs[i] = obj;
			i++;
		}
		return newObjs;
	}
	
	/**
	 * 读取数据
	 */
	private static Object[] readObject(Object[] pkArray,IDataEntityType det, int start, int limit) {
		IDataManager dataManager = DataManagerUtils.getDataManager(det);
		if (start > 0) dataManager.setStartRowIndex(start);
		if (limit > 0) dataManager.setPageSize(limit);
		return dataManager.read(pkArray);
	}
	
	/**
	 * Entity numbers whose batch reads also go to gray tables; the list applies only when the
	 * current app group is a gray group.
	 */
	private static String[] grayFeatureMetaEntities = new String[] {"bos_entityobject",
																				"bos_devportal_bizapp",
																				"bos_devportal_bizcloud",
																				"bos_entitymeta",
																				"bos_billmainentity",
																				"bos_bizpolicyobject",
																				"bos_entityobject_cache",
																				"bos_entityobject_print",
																				"bos_formmeta",
																				"bos_objecttype",
																				"bos_printtemplate",
																				"bos_objecttyperef"
																				};
	/**
	 * 判断是否为灰度升级特性影响的元数据实体
	 */
	private static boolean isGrayFeatureMetaType(String entityNumber) {
		if (AppGroupUtils.isGrayGroup()) {
			for (String gfEntityNumber : grayFeatureMetaEntities) {
				if (gfEntityNumber.equals(entityNumber)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 灰度升级返回灰度表名，否则返回原始表名
	 */
	private static String getGrayTableName(String tabName) {
		if (AppGroupUtils.isGrayGroup()) {
			return String.format("%s_%s", tabName, AppGroupUtils.getCurrentAppGroup());
		}
		return tabName;
	}
	
	/**
	 * 是否当前getdata读取数据超最大限制大小.
	 * */
	private static boolean isCacheFlowControl(DynamicObjectType dt, Object[] pkArray) {
		String cacheLimitStr = SystemPropertyUtils.getProptyByTenant("basedata.rediscache.limit", RequestContext.get().getTenantId());
		int cacheLimit = 200_000;
		if(StringUtils.isNotBlank(cacheLimitStr)) {
			cacheLimit = Integer.parseInt(cacheLimitStr);
		}
		if (pkArray.length > cacheLimit) {
		    StringBuilder sb = new StringBuilder();
		    StackTraceElement[] stes = Thread.currentThread().getStackTrace();
		    int size = stes.length > 50 ? 50 : stes.length;
		    for (int i = 1; i < size; i++) {
	            sb.append("\tat ").append(stes[i]);
	        }
		    log.info("exceed max cache limit:\n{}", sb);
			return true;
		}
		return false;
	}
}
