package kd.bos.dataentity.metadata.dynamicobject;

/** A field whose column holds the id of an entity of another type. */
public class DynamicRefProperty extends DynamicSimpleProperty {
	/**
	 * The type whose entities the loader reads by the ids in this column.
	 */
	private final DynamicObjectType refType;

	public DynamicRefProperty(String name, DynamicObjectType refType) {
		super(name);
		this.refType = refType;
	}

	public DynamicObjectType getRefType() {
		return refType;
	}
}
