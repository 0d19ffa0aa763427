/*
 * A top-level entity type, the kind that EntityMetadataCache registers and returns.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
	public MainEntityType(String name, String alias) {
		super(name, alias);
	}
}
