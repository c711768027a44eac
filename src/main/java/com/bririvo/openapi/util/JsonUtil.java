/*
 * Converts between flat JSON objects and string maps: toJson serialises with Gson, and toMap reads
 * each top-level value with getString. If a value cannot be read as a string, the entries gathered
 * so far are returned; unparsable input gives null.
 */
package com.bririvo.openapi.util;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

	private static final Gson gson = new Gson();

	public static String toJson(Object src) {
		return gson.toJson(src);
	}

	public static Map<String, String> toMap(String src) {
		try {
			JSONObject obj = new JSONObject(src);
			Map<String, String> map = new HashMap<>();
			Iterator<String> keys = obj.keys();
			try {
				while (keys.hasNext()) {
					String key = keys.next();
					map.put(key, obj.getString(key));
				}
			} catch (Exception e) {
				return map;
			}
			return map;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;

	}
}
