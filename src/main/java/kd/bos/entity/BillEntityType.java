package kd.bos.entity;

/** A bill: its entities are always read from the database. */
public class BillEntityType extends MainEntityType {
	/**
	 * BasedataEntityType extends this, so an instanceof check for bills also matches basedata.
	 */
	public BillEntityType(String name, String alias) {
		super(name, alias);
	}
}
