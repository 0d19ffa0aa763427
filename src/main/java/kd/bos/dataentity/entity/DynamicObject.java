/*
 * An entity whose values sit in a map keyed by property name, bound to its type so the type can
 * name its primary key. Every set marks the state changed, so loaders clear the flag after filling
 * an entity.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements IDataEntityBase {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();
	private final DataEntityState state = new DataEntityState();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	@Override
	public Object getPkValue() {
		return get(type.getPrimaryKey().getName());
	}

	public Object get(String name) {
		return values.get(name);
	}

	/** Sets a property's value and marks the entity changed. */
	public void set(String name, Object value) {
		values.put(name, value);
		state.setChanged(true);
	}
}
