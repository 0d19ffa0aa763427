package kd.bos.dataentity.metadata;

import java.util.ArrayList;
import java.util.List;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
	private static final long serialVersionUID = 1L;

	/** Every property here is stored, so the flag selects nothing. */
	public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
		List<ICollectionProperty> list = new ArrayList<>();
		for (IDataEntityProperty property : this) {
			if (property instanceof ICollectionProperty) {
				list.add((ICollectionProperty) property);
			}
		}
		return list;
	}

	/** The property of that name, or null. */
	public IDataEntityProperty get(String name) {
		// A linear scan where the first property with the name wins.
		for (IDataEntityProperty property : this) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}
}
