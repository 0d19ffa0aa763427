/*
 * Checks BusinessDataReader against the H2 tables and entity types that Example builds. It covers
 * single and batch loads with entry rows and references, entry paging, head-only reads, merging of
 * gray app-group tables, the entity cache with its bypass rules and debug log, selected-field
 * reads, and trace spans. Example.setUp runs before each test, and clearSettings resets afterwards
 * the switches the tests turn on, so each test starts from its own tables and default settings.
 * The private helpers read values along a dotted path, list entry rows and their quantities, copy
 * map keys in order and capture standard error.
 */
package kd.bos.data;

import static kd.bos.data.Example.material;
import static kd.bos.data.Example.sql;
import static kd.bos.data.Example.type;
import static kd.bos.data.Example.unit;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;

class BusinessDataReaderTest {
	@BeforeEach
	void setUp() throws SQLException {
		// Each run gets a newly named in-memory database and tenant id and rebuilds the static
		// entity types, so rows changed by one test never show up in another.
		Example.setUp();
	}

	@AfterEach
	void clearSettings() {
		for (String key : new String[] { "trace.realtime", "appgroup", "businessdatareader.loadfromcache.log", "tenant.basedata.rediscache.limit" }) {
			System.clearProperty(key);
		}
		// The blacklist is cleared through ConfigurationUtil rather than System.clearProperty, so
		// observers registered for that key are told of the change as well.
		ConfigurationUtil.setProperty("basedata.loadfromcache.blacklist", null);
	}

	/**
	 * At each step a List value is replaced by its first element. For example, "entries.unit.name"
	 * on steel goes entries, then row 11, then unit kg, then "kg".
	 */
	private static Object get(DynamicObject dataEntity, String path) {
		Object value = dataEntity;
		for (String name : path.split("\\.")) {
			value = ((DynamicObject) value).get(name);
			value = value instanceof List ? ((List<?>) value).get(0) : value;
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static List<DynamicObject> rows(DynamicObject dataEntity) {
		return (List<DynamicObject>) dataEntity.get("entries");
	}

	private static List<Object> qty(DynamicObject dataEntity) {
		return rows(dataEntity).stream().map(row -> row.get("qty")).toList();
	}

	/**
	 * Copying keeps the map's iteration order, so comparing with List.of checks order as well as
	 * content.
	 */
	private static List<Object> keys(Map<Object, DynamicObject> map) {
		return new ArrayList<>(map.keySet());
	}

	/**
	 * Output written while run executes goes into the buffer. The finally block puts the real
	 * stream back even when run throws, as the assertThrows inside the failing-reference test
	 * does.
	 */
	private static String stderr(Runnable run) {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			run.run();
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}

	@Test
	void loadSingleReadsEntriesAndReferences() {
		// Pk 1 is steel with unit 1 (kg) and entry rows 11, 12 and 13 holding qty 5, 7 and 9. The
		// unit of row 12 is 2, which is pcs.
		DynamicObject steel = BusinessDataReader.loadSingle(1L, material);
		assertEquals("kg", ((DynamicObject) steel.get("unit")).get("name"));
		assertEquals(List.of(5, 7, 9), qty(steel));
		assertEquals("pcs", ((DynamicObject) rows(steel).get(1).get("unit")).get("name"));
		assertFalse(steel.getDataEntityState().isChanged());
		// No material row has id 99, so the expected result is null rather than an empty entity.
		assertNull(BusinessDataReader.loadSingle(99L, material));
	}

	@Test
	void loadSinglePagesEntryRowsFromStart() {
		// Start 1 with size 1 gives the row at index 1 of 5, 7, 9, which is 7. Size 0 is expected
		// to read every row from the start on, giving 7 and 9.
		assertEquals(List.of(7), qty(BusinessDataReader.loadSingle(1L, material, 1, 1)));
		assertEquals(List.of(7, 9), qty(BusinessDataReader.loadSingle(1L, material, 1, 0)));
	}

	@Test
	void readWithoutReferencesKeepsIds() {
		// With the false flag a reference stays as its raw column value: steel's unit is 1 and
		// bolt's is 2.
		assertEquals(1L, BusinessDataReader.loadSingle(1L, material, false).get("unit"));
		assertEquals(2L, ((DynamicObject) BusinessDataReader.read(2L, material, false)).get("unit"));
	}

	@Test
	void loadHeadLeavesEntriesOut() {
		DynamicObject head = BusinessDataReader.loadHead(1L, material);
		assertNull(head.get("entries"));
		assertEquals("kg", ((DynamicObject) head.get("unit")).get("name"));
	}

	@Test
	void loadFollowsPksAskedWithoutReferences() {
		// The cast selects the overload that returns Object[]. Pk 99 has no row, and the first two
		// results are expected to be 3 then 1, in the order asked.
		Object[] result = BusinessDataReader.load(new Object[] { 3L, 99L, 1L, 3L }, (IDataEntityType) material);
		assertTrue(result instanceof DynamicObject[]);
		assertArrayEquals(new Object[] { 3L, 1L }, new Object[] { ((DynamicObject) result[0]).getPkValue(), ((DynamicObject) result[1]).getPkValue() });
		assertEquals(1L, ((DynamicObject) result[1]).get("unit"));
	}

	@Test
	void loadWithReferencesPagesEachEntity() {
		// Each entity keeps at most 2 entry rows from index 0, so steel gets 5, 7 of 5, 7, 9 and
		// bolt its only row, qty 1. The results follow the pk order 2, 1.
		DynamicObject[] result = BusinessDataReader.load(new Object[] { 2L, 1L }, material, true, 0, 2);
		assertEquals(List.of(5, 7), qty(result[1]));
		assertEquals(List.of(1), qty(result[0]));
		assertEquals("pcs", get(result[0], "entries.unit.name"));
	}

	@Test
	void loadRefenceLoadsEntryReferencesWithoutMarkingChanged() {
		DynamicObject[] result = BusinessDataReader.load(new Object[] { 1L }, material, false);
		BusinessDataReader.loadRefence(result, material);
		assertEquals("kg", get(result[0], "entries.unit.name"));
		assertFalse(result[0].getDataEntityState().isChanged() || rows(result[0]).get(0).getDataEntityState().isChanged());
	}

	@Test
	void grayGroupMergesOldAndGrayTables() throws SQLException {
		// The old tables hold ids 1 and 2 and the "_g" tables hold 2 and 3. Only the gray entry
		// table has a row, for pid 2.
		sql("CREATE TABLE t_meta (id BIGINT, name VARCHAR(9)); CREATE TABLE t_meta_g (id BIGINT, name VARCHAR(9));"
				+ "CREATE TABLE t_meta_e (id BIGINT, pid BIGINT); CREATE TABLE t_meta_e_g (id BIGINT, pid BIGINT);"
				+ "INSERT INTO t_meta VALUES (1, 'old'), (2, 'old'); INSERT INTO t_meta_g VALUES (2, 'gray'), (3, 'gray');"
				+ "INSERT INTO t_meta_e_g VALUES (7, 2)");
		MainEntityType meta = type(new MainEntityType("bos_formmeta", "t_meta"), "name");
		meta.getProperties().add(new DynamicCollectionProperty("entries", type(new DynamicObjectType("e", "t_meta_e"))));
		System.setProperty("appgroup", "g");
		// Two passes check that the first load leaves nothing behind that changes the second.
		for (int i = 0; i < 2; i++) {
			DynamicObject[] result = BusinessDataReader.load(new Object[] { 3L, 1L, 2L }, meta, true);
			// Id 2 is in both tables and the gray row wins. Id 1 exists only in the old table and
			// id 3 only in the gray one, and id 2 gets the gray entry row.
			assertEquals(List.of("gray", "old", "gray"), List.of(result[0].get("name"), result[1].get("name"), result[2].get("name")));
			assertEquals(3L, result[0].getPkValue());
			assertEquals(1, rows(result[2]).size());
		}
		// The alias must still name the base table after both gray loads.
		assertEquals("t_meta", meta.getAlias());
	}

	@Test
	void loadFromCacheServesCachedEntitiesUntilChanged() throws SQLException {
		Map<Object, DynamicObject> first = BusinessDataReader.loadFromCache(new Object[] { 2L, 9L, 1L }, unit);
		// Id 9 has no row, so only 2 and 1 come back, in the order asked.
		assertEquals(List.of(2L, 1L), keys(first));
		// This changes the database behind the cache: every unit is renamed and id 9 now exists.
		sql("UPDATE t_bd_unit SET name = 'new'; INSERT INTO t_bd_unit VALUES (9, 'box')");
		DynamicObject kg = BusinessDataReader.loadFromCache(new Object[] { 1L, 9L }, unit).get(1L);
		// The cached kg entity is returned as the same instance even though its row has changed.
		assertSame(first.get(1L), kg);
		kg.set("name", "edited");
		// Once the cached instance was edited, the string pk "1" comes back under the Long key 1,
		// and 9 is still left out.
		assertEquals(List.of(1L), keys(BusinessDataReader.loadFromCache(new Object[] { "1", 9L }, unit)));
		assertEquals("new", BusinessDataReader.loadFromCache(new Object[] { 1L }, unit).get(1L).get("name"));
		// Unlike unit, material was not given the Share cache type, and each call is expected to
		// return a new instance.
		assertNotSame(BusinessDataReader.loadFromCache(new Object[] { 1L }, material).get(1L), BusinessDataReader.loadFromCache(new Object[] { 1L }, material).get(1L));
	}

	/**
	 * True when the second read sees the appended "x", meaning the value came from the database
	 * rather than from the cache. The pks must include 1.
	 */
	private static boolean seesUpdate(DynamicObjectType type, String table, String field, Object... pks) throws SQLException {
		Object before = BusinessDataReader.loadFromCache(pks, type).get(1L).get(field);
		sql("UPDATE " + table + " SET " + field + " = " + field + " || 'x'");
		return !before.equals(BusinessDataReader.loadFromCache(pks, type).get(1L).get(field));
	}

	@Test
	void billsBlacklistedTablesAndRequestsOverTheLimitBypassTheCache() throws SQLException {
		// Order is a BillEntityType, and even the first use sees the update.
		assertTrue(seesUpdate(Example.order, "t_sal_order", "billno", 1L));
		// The blacklist value is a JSON array of table names.
		ConfigurationUtil.setProperty("basedata.loadfromcache.blacklist", "[\"t_bd_unit\"]");
		assertTrue(seesUpdate(unit, "t_bd_unit", "name", 1L));
		ConfigurationUtil.setProperty("basedata.loadfromcache.blacklist", "[]");
		assertFalse(seesUpdate(unit, "t_bd_unit", "name", 1L));
		// With a limit of 1, a request for one pk is cached, while a request for pks 1 and 2
		// exceeds the limit and is read fresh.
		System.setProperty("tenant.basedata.rediscache.limit", "1");
		assertFalse(seesUpdate(material, "t_bd_material", "name", 1L));
		assertTrue(seesUpdate(material, "t_bd_material", "name", 1L, 2L));
	}

	@Test
	void debugLogsPrintWhatTheCachesHold() throws Exception {
		// SYSTEM_RANGE(1, 12) yields X from 1 to 12, adding units 3 to 14 named u1 to u12.
		sql("INSERT INTO t_bd_unit SELECT X + 2, 'u' || X FROM SYSTEM_RANGE(1, 12)");
		System.setProperty("businessdatareader.loadfromcache.log", "true");
		// The null element is expected to leave no trace in the filter key, which shows only "name
		// like u%".
		QFilter[] filters = { null, new QFilter("name", "like", "u%") };
		// The first call fills the caches, so the logged second call shows what they hold.
		BusinessDataReader.loadFromCache(unit, filters);
		String log = stderr(() -> BusinessDataReader.loadFromCache(unit, filters));
		assertTrue(log.contains("filterlocalcachekey: name like u% |"), log);
		assertTrue(log.contains("subtype keys: bd_unit#"), log);
		assertTrue(log.substring(log.indexOf("localcacheKey(subType)")).contains("-null"), log);
		// Properties are printed in the type's property order, which the reversed clone below
		// turns around.
		assertTrue(log.contains(" properties: id-id,name-name,"), log);
		DynamicObjectType reversed = (DynamicObjectType) unit.clone();
		Collections.reverse(reversed.getProperties());
		log = stderr(() -> BusinessDataReader.loadFromCache(reversed, filters));
		assertTrue(log.contains(" properties: name-name,id-id,"), log);
	}

	@Test
	void loadFromCacheTakesTheValuesOfOneIdFilterAsPks() {
		// The "in" values 2, 1, 2 give pks 2 and 1 once each, in filter order, with references
		// loaded.
		Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache(material, new QFilter[] { new QFilter("id", "in", List.of(2L, 1L, 2L)) });
		assertEquals(List.of(2L, 1L), keys(result));
		assertEquals("kg", get(result.get(1L), "unit.name"));
		assertEquals(List.of(3L), keys(BusinessDataReader.loadFromCache(material, new QFilter[] { new QFilter("id", "=", 3L) })));
	}

	@Test
	void loadFromCacheQueriesOtherFiltersAndCachesTheirPks() throws SQLException {
		// "nut" matches material 3, and entry rows 12 (qty 7) and 13 (qty 9) belong to material 1,
		// so the result is {1, 3}.
		QFilter[] filters = { new QFilter("name", "=", "nut").or(new QFilter("entries.qty", ">", 6)) };
		assertEquals(Set.of(1L, 3L), BusinessDataReader.loadFromCache(material, filters).keySet());
		// An express value compares columns: id 1 equals unit 1 and id 2 equals unit 2, but nut
		// has id 3 and unit 2.
		assertEquals(Set.of(1L, 2L), BusinessDataReader.loadFromCache(material, new QFilter[] { new QFilter("id", "=", "unit", true) }).keySet());
		sql("INSERT INTO t_bd_material VALUES (4, 'M4', 'nut', 1)");
		// A second nut, id 4, now exists, yet the same filters still give {1, 3}: the pks found
		// for this filter come from the cache.
		assertEquals(Set.of(1L, 3L), BusinessDataReader.loadFromCache("bd_material", filters).keySet());
	}

	@Test
	void loadFromCacheByNameLoadsTheWholeType() {
		DynamicObject bolt = BusinessDataReader.loadFromCache("bd_material", new QFilter[] { new QFilter("id", "=", 2L) }).get(2L);
		// The name lookup returns the instance that Example registered, and references are loaded.
		assertSame(material, bolt.getDynamicObjectType());
		assertEquals("pcs", get(bolt, "unit.name"));
	}

	@Test
	void selectedFieldsOnlyAreRead() {
		// Blanks, the empty item and the repeated "number" are expected to collapse to the fields
		// number and unit.
		DynamicObject bolt = BusinessDataReader.loadFromCache("bd_material", " number, ,number,unit", new QFilter[] { new QFilter("name", "=", "bolt") }).get(2L);
		assertEquals(List.of("M2", "pcs"), List.of(bolt.get("number"), get(bolt, "unit.name")));
		assertNull(bolt.get("name"));
		// A read of selected fields does not affect what a full read by pk returns.
		assertEquals("bolt", BusinessDataReader.loadFromCache(new Object[] { 2L }, material).get(2L).get("name"));
		assertThrows(KDException.class, () -> BusinessDataReader.loadFromCache("bd_material", "nope", null));
	}

	@Test
	void loadSingleByNameReadsSelectedFields() {
		DynamicObject steel = BusinessDataReader.loadSingle(1L, "bd_material", "name");
		assertEquals("steel", steel.get("name"));
		assertNull(steel.get("number"));
	}

	@Test
	void realtimeSpansAndFailedReferenceLoadsAreLogged() throws SQLException {
		System.setProperty("trace.realtime", "true");
		// With trace.realtime on, a span line naming the type and pk is printed to standard error.
		assertTrue(stderr(() -> BusinessDataReader.loadHead(1L, material)).contains("span datareader.loadHead {type=bd_material, pk=1, dt="));
		System.clearProperty("trace.realtime");
		// Without the unit table, loading references fails. The KDException reaches the caller,
		// and the loadRefence span is logged with the error.
		sql("DROP TABLE t_bd_unit");
		String log = stderr(() -> assertThrows(KDException.class, () -> BusinessDataReader.loadSingle(1L, material)));
		assertTrue(log.contains("span datareader.loadRefence {type=bd_material, dataEntitys=") && log.contains("error: kd.bos.exception.KDException"), log);
	}
}
