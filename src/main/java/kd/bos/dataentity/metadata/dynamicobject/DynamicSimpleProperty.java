/*
 * A plain column property that gets all its behaviour from DynamicProperty.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
	public DynamicSimpleProperty(String name) {
		super(name);
	}
}
