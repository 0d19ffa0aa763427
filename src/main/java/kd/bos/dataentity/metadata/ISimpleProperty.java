package kd.bos.dataentity.metadata;

/** A property held in a column of its entity's table. */
public interface ISimpleProperty extends IDataEntityProperty {
}
