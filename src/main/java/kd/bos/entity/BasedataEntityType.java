package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefProperty;

/** Basedata: its entities are read through the entity cache. */
public class BasedataEntityType extends BillEntityType {
	private Integer refPropsHashValue;

	public BasedataEntityType(String name, String alias) {
		super(name, alias);
	}

	/** The hash of the reference properties and the types they point at, made again when forced. */
	public int createRefPropsHashValue(boolean force) {
		// The hash is kept after the first call. Pass force after changing reference properties,
		// or the old hash stays.
		if (force || refPropsHashValue == null) {
			StringBuilder sb = new StringBuilder();
			for (IDataEntityProperty property : getProperties()) {
				if (property instanceof DynamicRefProperty) {
					// Adds "name=extendName;" per reference, so a change in a referenced type's
					// extendName gives a new hash.
					sb.append(property.getName()).append('=').append(((DynamicRefProperty) property).getRefType().getExtendName()).append(';');
				}
			}
			refPropsHashValue = sb.toString().hashCode();
		}
		return refPropsHashValue;
	}
}
