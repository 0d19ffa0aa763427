/*
 * Builds one SQL SELECT from an entity's metadata and runs it, returning the open result as a
 * DataSet. Select fields, filters and order-bys all go through column(), which checks each field
 * against the type and records any entry table it needs. Those tables are then LEFT JOINed on pid
 * equal to the head's id. Filter values become ? parameters, bound in the order the conditions
 * were built. The caller owns the DataSet and must close it to release the connection.
 */
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.WithEntityEntryDistinctable;

/** Queries an entity's table over JDBC; a field "entry.field" joins that entry's table. */
public class ORM {
	public static ORM create() {
		return new ORM();
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
			int top, WithEntityEntryDistinctable distinctable) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		// A linked set joins each entry table once, in the order it was first referenced.
		Set<String> joins = new LinkedHashSet<>();
		List<Object> params = new ArrayList<>();
		List<String> columns = new ArrayList<>();
		for (String field : selectFields.split(",")) {
			columns.add(column(type, field.trim(), joins));
		}
		List<String> conditions = new ArrayList<>();
		for (QFilter filter : filters == null ? new QFilter[0] : filters) {
			if (filter != null) {
				conditions.add(condition(type, filter, joins, params));
			}
		}
		List<String> orders = new ArrayList<>();
		for (String order : orderBys == null ? new String[0] : orderBys.split(",")) {
			String[] words = order.trim().split("\\s+");
			// Only "desc" as the second word sorts descending; "asc", a missing word or any other
			// word sorts ascending. With entry "entry" on table T, "entry.qty desc" gives "T.qty
			// DESC".
			orders.add(column(type, words[0], joins) + (words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? " DESC" : ""));
		}
		// Any non-null distinctable switches the query to SELECT DISTINCT.
		StringBuilder sql = new StringBuilder(distinctable != null ? "SELECT DISTINCT " : "SELECT ")
				.append(String.join(",", columns)).append(" FROM ").append(type.getAlias());
		for (String join : joins) {
			sql.append(" LEFT JOIN ").append(join).append(" ON ").append(join).append(".pid = ").append(type.getAlias()).append(".id");
		}
		if (!conditions.isEmpty()) {
			sql.append(" WHERE ").append(String.join(" AND ", conditions));
		}
		if (!orders.isEmpty()) {
			sql.append(" ORDER BY ").append(String.join(",", orders));
		}
		if (top > 0) {
			sql.append(" FETCH FIRST ").append(top).append(" ROWS ONLY");
		}
		try {
			Connection con = DataManagerUtils.getConnection();
			try {
				PreparedStatement ps = con.prepareStatement(sql.toString());
				for (int i = 0; i < params.size(); i++) {
					ps.setObject(i + 1, params.get(i));
				}
				// On success the connection stays open inside the DataSet until the caller closes
				// it.
				return new DataSet(con, ps.executeQuery());
			} catch (SQLException e) {
				// No DataSet will own the connection after a failure, so it is closed here before
				// the exception is wrapped.
				con.close();
				throw e;
			}
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.bOS, e.getMessage());
		}
	}

	/**
	 * An express value compares two columns, "in" gets one ? for each value QFilterUtil returns,
	 * and any other operator compares against one bound value. Each nest then wraps the text so
	 * far with its key as the joining word: "a = ?" with a nest keyed OR on "b = ?" gives "(a = ?
	 * OR b = ?)".
	 */
	private static String condition(DynamicObjectType type, QFilter filter, Set<String> joins, List<Object> params) {
		String sql = column(type, filter.getProperty(), joins);
		if (filter.isExpressValue()) {
			sql += " " + filter.getCP() + " " + column(type, (String) filter.getValue(), joins);
		} else if ("in".equalsIgnoreCase(filter.getCP())) {
			Object[] values = QFilterUtil.getWithoutDuplicateInValues(filter.getValue());
			Collections.addAll(params, values);
			sql += " IN (" + String.join(",", Collections.nCopies(values.length, "?")) + ")";
		} else {
			params.add(filter.getValue());
			sql += " " + filter.getCP() + " ?";
		}
		for (Map.Entry<String, QFilter> nest : filter.getNests(true)) {
			sql = "(" + sql + " " + nest.getKey() + " " + condition(type, nest.getValue(), joins, params) + ")";
		}
		return sql;
	}

	/**
	 * Only the first dot splits the field, and the prefix counts as an entry only if the head has
	 * a collection property with that name; otherwise the whole string, dot included, is looked up
	 * and throws. With entry table T, "entry.qty" becomes "T.qty" and "name" becomes "alias.name".
	 */
	private static String column(DynamicObjectType type, String field, Set<String> joins) {
		String[] path = field.split("\\.", 2);
		if (path.length == 2 && type.getProperties().get(path[0]) instanceof ICollectionProperty) {
			type = (DynamicObjectType) ((ICollectionProperty) type.getProperties().get(path[0])).getItemType();
			joins.add(type.getAlias());
			field = path[1];
		}
		if (!(type.getProperties().get(field) instanceof ISimpleProperty)) {
			throw new KDException(null, BosErrorCode.bOS, "no field " + field + " in " + type.getName());
		}
		return type.getAlias() + "." + field;
	}
}
