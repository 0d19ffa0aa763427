package kd.bos.dataentity.metadata;

public interface IDataEntityType {
	String getName();

	/** The table that holds the entity's rows. */
	String getAlias();

	void setAlias(String alias);

	DataEntityPropertyCollection getProperties();

	ISimpleProperty getPrimaryKey();

	/**
	 * In DynamicObjectType the copy gets its own property list.
	 */
	Object clone() throws CloneNotSupportedException;
}
