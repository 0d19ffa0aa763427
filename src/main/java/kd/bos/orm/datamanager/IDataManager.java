package kd.bos.orm.datamanager;

public interface IDataManager {
	/** The entity of that pk, or null. */
	Object read(Object pk);

	/** The entities found, as a DynamicObject[]. */
	Object[] read(Object[] pks);

	void setSelectHeadOnly(boolean selectHeadOnly);

	/** The first row of each entry to read, from 0. */
	void setStartRowIndex(int startRowIndex);

	/** How many rows of each entry to read. */
	void setPageSize(int pageSize);
}
