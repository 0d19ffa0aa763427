/*
 * The item type describes the rows of the entry. Cloning gives the copy its own item type, so a
 * change to one type's entry metadata does not reach the other.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;

/** An entry. Its value is the list of its rows. */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty, Cloneable {
	private DynamicObjectType itemType;

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		super(name);
		this.itemType = itemType;
	}

	@Override
	public DynamicObjectType getItemType() {
		return itemType;
	}

	@Override
	protected DynamicCollectionProperty clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy and works here because this class is Cloneable; the
		// shared item type is then replaced by a copy.
		DynamicCollectionProperty property = (DynamicCollectionProperty) super.clone();
		property.itemType = (DynamicObjectType) itemType.clone();
		return property;
	}
}
