/*
 * Each getter reads through fastjson's typed accessor inside a try, drops any RuntimeException the
 * conversion throws, and falls back to the default whenever the result is null. So a key stored
 * with a JSON null also yields the default. getJsonObject only forwards to getJSONObject, so the
 * two spellings behave alike.
 */
package unnamed;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads one value of a JSON object, answering the default when the object is null, the key is
 * absent or the value cannot be read as the asked type.
 */
public final class JsonUtils {

    public static String getString(JSONObject object, String key, String defaultValue) {
        String value = null;
        try {
            // A null object becomes a null value here rather than an exception, so it takes the
            // same default path as a missing key.
            value = object == null ? null : object.getString(key);
        } catch (RuntimeException ignored) {
        }
        return value == null ? defaultValue : value;
    }

    public static boolean getBoolean(JSONObject object, String key, boolean defaultValue) {
        Boolean value = null;
        try {
            value = object == null ? null : object.getBoolean(key);
        } catch (RuntimeException ignored) {
        }
        // Checking the boxed value before unboxing keeps a missing or null entry from throwing on
        // the way to the primitive return.
        return value == null ? defaultValue : value;
    }

    public static int getInt(JSONObject object, String key, int defaultValue) {
        Integer value = null;
        try {
            value = object == null ? null : object.getInteger(key);
        } catch (RuntimeException ignored) {
        }
        return value == null ? defaultValue : value;
    }

    public static JSONObject getJSONObject(JSONObject object, String key, JSONObject defaultValue) {
        JSONObject value = null;
        try {
            value = object == null ? null : object.getJSONObject(key);
        } catch (RuntimeException ignored) {
        }
        return value == null ? defaultValue : value;
    }

    public static JSONObject getJsonObject(JSONObject object, String key, JSONObject defaultValue) {
        return getJSONObject(object, key, defaultValue);
    }

    public static JSONArray getJSONArray(JSONObject object, String key, JSONArray defaultValue) {
        JSONArray value = null;
        try {
            value = object == null ? null : object.getJSONArray(key);
        } catch (RuntimeException ignored) {
        }
        return value == null ? defaultValue : value;
    }
}
