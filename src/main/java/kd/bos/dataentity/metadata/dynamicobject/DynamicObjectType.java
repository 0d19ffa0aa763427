/*
 * Describes an entity type: its name, table alias, property list, cache mode, and an extend name
 * that starts equal to the name. createInstance binds new entities to the type, and the "id"
 * property acts as the primary key. A clone gets a new property list that shares the simple
 * properties but holds copies of the entry properties, so the clone's list can be cleared or
 * refilled without touching the original.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicObjectType implements IDataEntityType, Cloneable {
	private final String name;
	private String alias;
	private String extendName;
	private DataEntityCacheType cacheType = DataEntityCacheType.Copy;
	private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType(String name, String alias) {
		this.name = name;
		this.alias = alias;
		this.extendName = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** Tells types of one name apart, for example a type with only some fields. */
	public String getExtendName() {
		return extendName;
	}

	public void setExtendName(String extendName) {
		this.extendName = extendName;
	}

	public DataEntityCacheType getCacheType() {
		return cacheType;
	}

	public void setCacheType(DataEntityCacheType cacheType) {
		this.cacheType = cacheType;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/** The primary key is the property "id". */
	@Override
	public ISimpleProperty getPrimaryKey() {
		// Returns null when no property is named "id". A property with that name that is not
		// simple throws ClassCastException.
		return (ISimpleProperty) properties.get("id");
	}

	public DynamicObject createInstance() {
		return new DynamicObject(this);
	}

	/** The copy has its own property list, and its entries have their own item types. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The shallow copy still points at the original list until the assignment below replaces
		// it.
		DynamicObjectType type = (DynamicObjectType) super.clone();
		type.properties = new DataEntityPropertyCollection();
		for (IDataEntityProperty property : properties) {
			type.properties.add(property instanceof DynamicCollectionProperty
					? ((DynamicCollectionProperty) property).clone() : property);
		}
		return type;
	}
}
