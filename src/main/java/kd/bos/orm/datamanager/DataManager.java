/*
 * read loads the heads by pk. Unless head-only is set, it then runs one query per entry of the
 * type for the loaded heads' ids, groups the rows by pid, and gives each head its own page of
 * rows. Paging applies to entry rows, not to heads. Every loaded object's changed flag is cleared,
 * so a fresh read looks unmodified.
 */
package kd.bos.orm.datamanager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/** Reads entities over JDBC: the head from the type's table, each entry's rows by their column pid. */
class DataManager implements IDataManager {
	private final DynamicObjectType type;
	private boolean selectHeadOnly;
	private int startRowIndex;
	private int pageSize;

	DataManager(DynamicObjectType type) {
		this.type = type;
	}

	@Override
	public void setSelectHeadOnly(boolean selectHeadOnly) {
		this.selectHeadOnly = selectHeadOnly;
	}

	@Override
	public void setStartRowIndex(int startRowIndex) {
		this.startRowIndex = startRowIndex;
	}

	@Override
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	@Override
	public Object read(Object pk) {
		DynamicObject[] objects = read(new Object[] { pk });
		// Returns null when the pk was not found.
		return objects.length == 0 ? null : objects[0];
	}

	@Override
	public DynamicObject[] read(Object[] pks) {
		try (Connection con = DataManagerUtils.getConnection()) {
			List<Object> ids = new ArrayList<>();
			// ids holds each head's id as stored, and the entries are queried by these values.
			List<DynamicObject> heads = select(con, type, "id", pks, ids);
			for (ICollectionProperty entry : selectHeadOnly ? List.<ICollectionProperty>of() : type.getProperties().getCollectionProperties(true)) {
				List<Object> owners = new ArrayList<>();
				List<DynamicObject> rows = select(con, (DynamicObjectType) entry.getItemType(), "pid", ids.toArray(), owners);
				Map<String, List<DynamicObject>> rowsByOwner = new HashMap<>();
				for (int i = 0; i < rows.size(); i++) {
					// rows and owners were filled in step, so index i pairs a row with its pid;
					// matching by text ignores differences in numeric type.
					rowsByOwner.computeIfAbsent(owners.get(i).toString(), k -> new ArrayList<>()).add(rows.get(i));
				}
				for (DynamicObject head : heads) {
					List<DynamicObject> list = rowsByOwner.getOrDefault(head.getPkValue().toString(), new ArrayList<>());
					// With start 2 and size 3, 7 rows give rows 2 to 4, 4 rows give rows 2 and 3,
					// and a start past the end gives an empty list. A size of 0 or less keeps
					// every row from the start.
					int from = Math.min(startRowIndex, list.size());
					int to = pageSize > 0 ? Math.min(list.size(), from + pageSize) : list.size();
					entry.setValue(head, new ArrayList<>(list.subList(from, to)));
					head.getDataEntityState().setChanged(false);
				}
			}
			return heads.toArray(new DynamicObject[0]);
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.bOS, e.getMessage());
		}
	}

	/** The rows of the table whose column key is one of keys; each row's key goes into rowKeys. */
	private static List<DynamicObject> select(Connection con, DynamicObjectType type, String key, Object[] keys,
			List<Object> rowKeys) throws SQLException {
		List<DynamicObject> rows = new ArrayList<>();
		// An empty key list returns before querying, which also avoids an empty IN list.
		if (keys.length == 0) {
			return rows;
		}
		List<IDataEntityProperty> columns = new ArrayList<>();
		// The key column comes first, so result column i + 2 belongs to columns.get(i). For key
		// pid and properties id and name, the query is "SELECT pid,id,name FROM T WHERE pid IN
		// (?,?) ORDER BY id".
		StringBuilder sql = new StringBuilder("SELECT ").append(key);
		for (IDataEntityProperty property : type.getProperties()) {
			if (!(property instanceof ICollectionProperty)) {
				columns.add(property);
				sql.append(',').append(property.getName());
			}
		}
		sql.append(" FROM ").append(type.getAlias()).append(" WHERE ").append(key).append(" IN (")
				.append(String.join(",", Collections.nCopies(keys.length, "?"))).append(") ORDER BY id");
		try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
			for (int i = 0; i < keys.length; i++) {
				ps.setObject(i + 1, keys[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				DynamicObject row = type.createInstance();
				for (int i = 0; i < columns.size(); i++) {
					columns.get(i).setValue(row, rs.getObject(i + 2));
				}
				row.getDataEntityState().setChanged(false);
				rowKeys.add(rs.getObject(1));
				rows.add(row);
			}
		}
		return rows;
	}
}
