package kd.bos.orm.query;

/** Asks a query that joins entries to give each selected row once. */
public class WithEntityEntryDistinctable {
	/**
	 * It has no fields, so every caller gets this same marker.
	 */
	private static final WithEntityEntryDistinctable instance = new WithEntityEntryDistinctable();

	public static WithEntityEntryDistinctable get() {
		return instance;
	}
}
