/*
 * Reads map values as text or ints with defaults instead of exceptions, for parameter maps such as
 * those from JsonUtil.
 */
package com.weltara.sdk.tools;

import java.util.Map;

public class MapUtil {

	/**
	 * Returns the value as text, or "" when the key is missing or its value is null.
	 */
	public static String getStringValue(Map<String, Object> map, String key) {
		Object value = map == null ? null : map.get(key);
		return value == null ? "" : value.toString();
	}

	/**
	 * Returns a number, or decimal text, as an int; 0 when the key is missing or the value can't be
	 * read as one.
	 */
	public static int getIntValue(Map<String, Object> map, String key) {
		Object value = map == null ? null : map.get(key);
		if (value instanceof Number) {
			// Other numbers are truncated: 3.9 gives 3.
			return ((Number) value).intValue();
		}
		try {
			// A missing value throws here and the catch gives 0; "3 " gives 3, but "3.5" gives 0.
			return Integer.parseInt(value.toString().trim());
		} catch (Throwable e) {
			return 0;
		}
	}
}
