package kd.bos.entity.gray;

import kd.bos.dataentity.utils.StringUtils;

/** The node's app group is the system property appgroup; a node with a group is in a gray group. */
public class AppGroupUtils {
	public static String getCurrentAppGroup() {
		return System.getProperty("appgroup");
	}

	/**
	 * A blank or unset appgroup means not gray.
	 */
	public static boolean isGrayGroup() {
		return StringUtils.isNotBlank(getCurrentAppGroup());
	}
}
