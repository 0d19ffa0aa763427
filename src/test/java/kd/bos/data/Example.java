/*
 * Builds a small H2 database of units, materials with entry rows, and sales orders, plus entity
 * types that mirror those tables, with references and an entry collection. The types are
 * registered so they can be looked up by name. setUp must run before any read; each call gives a
 * new database and tenant and replaces the static types that the tests import. sql runs statements
 * over a connection from DataManagerUtils, and main prints a few sample reads.
 */
package kd.bos.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.query.QFilter;

/** The host's part (tables in H2, entity types, request context), then reads as plug-in code makes them. */
public class Example {
	/**
	 * Each setUp call replaces these fields, and static imports always read the current value.
	 */
	static BasedataEntityType unit;
	static BasedataEntityType material;
	static BillEntityType order;

	/** A new database and account, so that nothing is cached yet. */
	static void setUp() throws SQLException {
		// Because sql opens and closes a connection on every call, DB_CLOSE_DELAY=-1 keeps the
		// in-memory database alive after the last connection closes.
		System.setProperty("db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		RequestContext.get().set("tenant", UUID.randomUUID().toString());
		// The entry rows link to a material through pid. Material 1 has rows 11, 12 and 13 (qty 5,
		// 7, 9), material 2 has row 21 (qty 1), and material 3 has none.
		sql("CREATE TABLE t_bd_unit (id BIGINT, name VARCHAR(20));"
				+ "CREATE TABLE t_bd_material (id BIGINT, number VARCHAR(20), name VARCHAR(20), unit BIGINT);"
				+ "CREATE TABLE t_bd_material_entry (id BIGINT, pid BIGINT, qty INT, unit BIGINT);"
				+ "CREATE TABLE t_sal_order (id BIGINT, billno VARCHAR(20), material BIGINT);"
				+ "INSERT INTO t_bd_unit VALUES (1, 'kg'), (2, 'pcs');"
				+ "INSERT INTO t_bd_material VALUES (1, 'M1', 'steel', 1), (2, 'M2', 'bolt', 2), (3, 'M3', 'nut', 2);"
				+ "INSERT INTO t_bd_material_entry VALUES (11, 1, 5, 1), (12, 1, 7, 2), (13, 1, 9, 1), (21, 2, 1, 2);"
				+ "INSERT INTO t_sal_order VALUES (1, 'SO-1', 1), (2, 'SO-2', 2)");
		unit = type(new BasedataEntityType("bd_unit", "t_bd_unit"), "name");
		// Only unit is given the Share cache type; the cache test relies on material returning new
		// instances.
		unit.setCacheType(DataEntityCacheType.Share);
		DynamicObjectType entry = type(new DynamicObjectType("bd_material_entry", "t_bd_material_entry"), "qty");
		// The entry type refers to the unit type itself, so its rows load unit names just as the
		// material head does.
		entry.getProperties().add(new DynamicRefProperty("unit", unit));
		material = type(new BasedataEntityType("bd_material", "t_bd_material"), "number", "name");
		material.getProperties().add(new DynamicRefProperty("unit", unit));
		material.getProperties().add(new DynamicCollectionProperty("entries", entry));
		order = type(new BillEntityType("sal_order", "t_sal_order"), "billno");
		order.getProperties().add(new DynamicRefProperty("material", material));
		// Registering lets reads by name such as "bd_material" find these types. The entry type is
		// reached only through the material type.
		for (MainEntityType type : new MainEntityType[] { unit, material, order }) {
			EntityMetadataCache.register(type);
		}
	}

	/**
	 * The id always comes first, then the given fields in order, then properties added afterwards.
	 * The debug-log test expects "id-id,name-name," in that order.
	 */
	static <T extends DynamicObjectType> T type(T type, String... fields) {
		type.getProperties().add(new DynamicSimpleProperty("id"));
		for (String field : fields) {
			type.getProperties().add(new DynamicSimpleProperty(field));
		}
		return type;
	}

	static void sql(String sql) throws SQLException {
		// All the semicolon-separated statements go through one execute call, and
		// try-with-resources closes both the statement and the connection.
		try (Connection con = DataManagerUtils.getConnection(); Statement st = con.createStatement()) {
			st.execute(sql);
		}
	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws SQLException {
		setUp();
		DynamicObject steel = BusinessDataReader.loadSingle(1L, material);
		System.out.print("loadSingle: " + steel.get("name") + " in " + ((DynamicObject) steel.get("unit")).get("name") + ", entries:");
		for (DynamicObject row : (List<DynamicObject>) steel.get("entries")) {
			System.out.print(" " + row.get("qty") + " " + ((DynamicObject) row.get("unit")).get("name"));
		}
		System.out.println();
		// Id 9 has no row, so the printed keys are expected to be 3 and 1.
		Map<Object, DynamicObject> cached = BusinessDataReader.loadFromCache(new Object[] { 3L, 1L, 9L }, material);
		System.out.println("loadFromCache by pks 3, 1, 9: " + cached.keySet());
		Map<Object, DynamicObject> byUnit = BusinessDataReader.loadFromCache("bd_material",
				new QFilter[] { new QFilter("unit", "=", 2).or(new QFilter("entries.qty", ">", 6)) });
		System.out.println("loadFromCache by filter unit = 2 or an entry qty > 6: " + byUnit.keySet());
		DynamicObject some = BusinessDataReader.loadSingle(2L, "bd_material", "number");
		// Only number is read, so name is expected to print as null.
		System.out.println("loadSingle with number only: " + some.get("number") + ", name " + some.get("name"));
	}
}
