package kd.bos.session;

public class SystemPropertyUtils {
	/** The tenant's own value is the system property "tenantId.key"; else the property "key". */
	public static String getProptyByTenant(String key, String tenantId) {
		// With tenant "t1" and key "k", "t1.k" wins over "k".
		String value = System.getProperty(tenantId + "." + key);
		return value != null ? value : System.getProperty(key);
	}
}
