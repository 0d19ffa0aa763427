/*
 * Treats null, empty and whitespace-only strings as blank.
 */
package kd.bos.dataentity.utils;

public class StringUtils {
	public static boolean isNotBlank(String str) {
		return str != null && !str.isBlank();
	}
}
