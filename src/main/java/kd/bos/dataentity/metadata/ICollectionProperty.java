package kd.bos.dataentity.metadata;

/** An entry: rows of the item type, in the item type's table. */
public interface ICollectionProperty extends IDataEntityProperty {
	/**
	 * DataManager reads the item type's rows by their column pid.
	 */
	IDataEntityType getItemType();
}
