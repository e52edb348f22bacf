/*
 * Maps null to the empty string and leaves other strings unchanged.
 */
package com.jallatix.incruitview.util;

public class StringUtils {
	/**
	 * null gives "".
	 */
	public static String nvl(String str) {
		return str == null ? "" : str;
	}
}
