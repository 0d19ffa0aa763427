/*
 * Keeps registered types by name in a concurrent map, and an unknown name throws KDException.
 * getSubDataEntityType clones a registered type, cuts the clone's list down to the key plus the
 * requested fields, and gives it an extend name that lists those fields. Because of this,
 * different field sets of one type never share an extend name.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/** The metadata store is not here: the program that defines entities registers their types. */
public class EntityMetadataCache {
	private static final Map<String, MainEntityType> types = new ConcurrentHashMap<>();

	public static void register(MainEntityType type) {
		types.put(type.getName(), type);
	}

	public static MainEntityType getDataEntityType(String name) {
		MainEntityType type = types.get(name);
		if (type == null) {
			throw new KDException(null, BosErrorCode.bOS, "no entity type " + name);
		}
		return type;
	}

	/** A type with the primary key and the named fields only; blank names are passed over. */
	public static MainEntityType getSubDataEntityType(String name, Set<String> fields) {
		MainEntityType type = getDataEntityType(name);
		MainEntityType subType;
		try {
			subType = (MainEntityType) type.clone();
		} catch (CloneNotSupportedException e) {
			throw new KDException(e, BosErrorCode.bOS, e.getMessage());
		}
		// The clone owns its list, so clearing it leaves the registered type unchanged.
		subType.getProperties().clear();
		subType.getProperties().add(type.getPrimaryKey());
		StringBuilder extendName = new StringBuilder(name).append(":id");
		// Sorting makes the same set always produce the same name: fields {"number","name"} on
		// type "bd" give "bd:id,name,number". A null field name throws NullPointerException in the
		// TreeSet.
		for (String field : new TreeSet<>(fields)) {
			IDataEntityProperty property = type.getProperties().get(field);
			// "id" is skipped because it was added first.
			if (!StringUtils.isNotBlank(field) || property == type.getPrimaryKey()) {
				continue;
			}
			if (property == null) {
				throw new KDException(null, BosErrorCode.bOS, "no field " + field + " in " + name);
			}
			subType.getProperties().add(property);
			extendName.append(',').append(field);
		}
		subType.setExtendName(extendName.toString());
		return subType;
	}
}
