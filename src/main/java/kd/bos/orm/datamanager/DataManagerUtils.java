/*
 * Supplies the ORM layer with a data manager for an entity type, and JDBC connections whose
 * settings come from system properties.
 */
package kd.bos.orm.datamanager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataManagerUtils {
	public static IDataManager getDataManager(IDataEntityType type) {
		// A type that is not a DynamicObjectType fails here with ClassCastException.
		return new DataManager((DynamicObjectType) type);
	}

	/** A connection from the system properties db.url, db.user and db.password. */
	public static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user", ""),
				System.getProperty("db.password", ""));
	}
}
