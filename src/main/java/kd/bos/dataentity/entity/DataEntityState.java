/*
 * Holds the changed flag that DynamicObject sets on each write.
 */
package kd.bos.dataentity.entity;

public class DataEntityState {
	private boolean changed;

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}
}
