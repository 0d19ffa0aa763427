/*
 * Goes through a type's properties for a batch of entities. For each entry it collects the rows of
 * all entities and recurses with the item type. For each reference it gathers the ids, loads them
 * in one batch from the reader's cache, and writes the loaded entities back into the property. All
 * entities must be DynamicObjects.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefProperty;

/** Puts the referenced entities, read through the reader's cache, in place of their ids. */
public class CachedLoadReferenceObjectManager {
	private final IDataEntityType type;
	private final boolean loadReferenceOfReference;

	public CachedLoadReferenceObjectManager(IDataEntityType type, Boolean loadReferenceOfReference) {
		this.type = type;
		// A null loadReferenceOfReference throws NullPointerException when it is unboxed.
		this.loadReferenceOfReference = loadReferenceOfReference;
	}

	public void Load(Object[] dataEntitys) {
		load(type, Arrays.asList(dataEntitys));
	}

	private void load(IDataEntityType type, List<?> dataEntitys) {
		for (IDataEntityProperty property : type.getProperties()) {
			if (property instanceof ICollectionProperty) {
				List<Object> rows = new ArrayList<>();
				for (Object dataEntity : dataEntitys) {
					if (property.getValue(dataEntity) != null) {
						rows.addAll((List<?>) property.getValue(dataEntity));
					}
				}
				load(((ICollectionProperty) property).getItemType(), rows);
			} else if (property instanceof DynamicRefProperty) {
				List<Object> ids = new ArrayList<>();
				for (Object dataEntity : dataEntitys) {
					// A reference that was already replaced still yields its pk, so a second Load
					// fetches it again.
					Object id = refId(property.getValue(dataEntity));
					if (id != null) {
						ids.add(id);
					}
				}
				Map<String, DynamicObject> refs = new HashMap<>();
				for (DynamicObject ref : BusinessDataReader.loadFromCache(ids.toArray(), ((DynamicRefProperty) property).getRefType(),
						loadReferenceOfReference).values()) {
					// Keying by pk text lets ids of different numeric types match, such as Long 5
					// and Integer 5.
					refs.put(ref.getPkValue().toString(), ref);
				}
				for (Object dataEntity : dataEntitys) {
					Object id = refId(property.getValue(dataEntity));
					if (id != null) {
						DataEntityState state = ((DynamicObject) dataEntity).getDataEntityState();
						// Setting the value marks the entity changed, so the earlier flag is saved
						// and put back; swapping an id for its entity then does not count as an
						// edit. An id with no loaded entity becomes null.
						boolean changed = state.isChanged();
						property.setValue(dataEntity, refs.get(id.toString()));
						state.setChanged(changed);
					}
				}
			}
		}
	}

	/** A reference holds the id, or the entity once loaded. */
	private static Object refId(Object value) {
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}
}
