package com.milavio.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads optional JSON fields: a missing or null field gives null, 0 or false instead of throwing.
 */
public class JSONUtils {

    public static JSONArray getJsonArray(JSONObject object, String key) {
        return object.optJSONArray(key);
    }

    public static int getIntValue(JSONObject object, String key) {
        return object.optInt(key);
    }

    public static boolean getBooleanValue(JSONObject object, String key) {
        return object.optBoolean(key);
    }

    public static String getStringValue(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key);
    }
}
