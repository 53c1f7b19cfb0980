/*
 * Converts between org.json objects and maps for wrapper parameters.
 */
package com.weltara.sdk.tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * Copies the top-level entries; nested objects and arrays stay JSON values.
	 */
	public static HashMap<String, Object> jsonToHashMap(JSONObject json) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// A JSON null is stored as JSONObject.NULL, not as Java null, so
			// MapUtil.getStringValue gives "null" for it.
			map.put(key, json.get(key));
		}
		return map;
	}

	public static String MapToJson(Map map) {
		// JSONObject's constructor also turns nested maps into JSON objects.
		return new JSONObject(map).toString();
	}
}
