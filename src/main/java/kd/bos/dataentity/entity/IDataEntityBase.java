/*
 * Gives an entity's primary key value to the caches and loaders.
 */
package kd.bos.dataentity.entity;

public interface IDataEntityBase {
	Object getPkValue();
}
