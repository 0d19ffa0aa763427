/*
 * Reads and writes one named property on an entity passed in.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();

	Object getValue(Object dataEntity);

	Object getValueFast(Object dataEntity);

	void setValue(Object dataEntity, Object value);
}
