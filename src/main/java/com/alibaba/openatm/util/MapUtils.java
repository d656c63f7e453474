/*
 * Static helpers that turn loosely typed IM parameter maps into flat string maps and back, read
 * typed values with a default, and convert between maps and JSON text with fastjson. Two
 * flatteners lift the contents of a "bizDataExt" entry up to the top level of the result: one
 * parses it from a JSON string, the other reads it as a JSONObject and also expands a nested
 * "extinfo" string. The helpers keep no state between calls. Parse failures are swallowed and
 * replaced by a fallback value (the raw entry, null or an empty string) instead of being thrown.
 */
package com.alibaba.openatm.util;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map 工具类
 */
public class MapUtils {

    /**
     * Log tag, used only while ImLog.debug() is on.
     */
    private static final String TAG = "MapUtils";

    /**
     * <p>convertDtExt.</p>
     * 将 bizDataExt 的 json 内容展开到结果 map 中
     *
     * @param mapIn a {@link java.util.Map} object
     * @return a {@link java.util.Map} object
     */
    @NonNull
    public static Map<String, String> convertDtExt(Map<String, String> mapIn) {
        Map<String, String> mapOut;
        if (mapIn == null) {
            mapOut = new HashMap<>();
            return mapOut;
        }
        String key = "bizDataExt";
        // Only the entry under this exact key is expanded. Without it the input map itself comes
        // back rather than a copy, so a caller that mutates the result also mutates its input.
        if (!mapIn.containsKey(key)) {
            return mapIn;
        }
        // The doubled size is only a capacity hint that leaves room for the keys the JSON adds.
        mapOut = new HashMap<>(mapIn.size() * 2);
        for (Map.Entry<String, String> entry : mapIn.entrySet()) {
            if (key.equals(entry.getKey())) {
                String value = entry.getValue();
                try {
                    // A value like {"a":1,"b":"x"} yields entries a="1" and b="x", each re-read as
                    // a string, and the bizDataExt key itself is dropped. A value that fails to
                    // parse, or parses to null so that keySet throws, lands in the catch.
                    JSONObject jsonObject = JSON.parseObject(value);
                    Set<String> set = jsonObject.keySet();
                    for (String inKey : set) {
                        // Keys from the JSON share the output map with the other entries of mapIn,
                        // so on a name clash the put that runs later in mapIn's iteration order
                        // wins.
                        mapOut.put(inKey, jsonObject.getString(inKey));
                    }
                } catch (Exception e) {
                    // 解析失败时保留原始值
                    mapOut.put(entry.getKey(), entry.getValue());
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "convertDtExtMap error=" + e.getMessage());
                    }
                }
            } else {
                mapOut.put(entry.getKey(), entry.getValue());
            }
        }

        return mapOut;
    }

    /**
     * <p>convertToMap</p>
     * 转成 Map
     *
     * @param params old ppd map
     */
    @Deprecated
    @NonNull
    public static Map<String, String> convertToMap(Map<String, Object> params) {
        // Null or empty input gives a new, mutable, empty map, never null.
        if (params == null || params.size() == 0) {
            return new HashMap<>();
        }

        Map<String, String> result = new HashMap<>(params.size() + 1);

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // The checks run in order. A String value is kept as is, even under bizDataExt. A null
            // value becomes "". Only a non-String bizDataExt reaches the flattening branch, and
            // anything else is stored through toString().
            if (entry.getValue() instanceof String) {
                result.put(entry.getKey(), (String) entry.getValue());
            } else if (entry.getValue() == null) {
                result.put(entry.getKey(), "");
            } else if ("bizDataExt".equals(entry.getKey())) {
                //获取bizDataExt对象，如果是JSONObject，那么需要解析并所有东西都放到result当中，如果不是JSONObject,那么无论是什么东西，都直接toString放在result当中
                Object obj = entry.getValue();
                // For bizDataExt = {"k":"v","extinfo":"{\"x\":2}"} the result gains k="v" and
                // x="2" and no bizDataExt key. A bizDataExt that is not a JSONObject is stored as
                // its toString().
                if (obj instanceof JSONObject) {
                    JSONObject bizDataExt = (JSONObject) obj;
                    for (String bizDataKey : bizDataExt.keySet()) {
                        //将 extinfo 解析为 json 后展开放入 result，解析结果为空时忽略此 key
                        if ("extinfo".equals(bizDataKey)) {
                            String extinfo = bizDataExt.getString("extinfo");
                            JSONObject extinfoObj;
                            try {
                                extinfoObj = JSON.parseObject(extinfo);
                            } catch (Exception e) {
                                // An extinfo that is not valid JSON is dropped, and the loop goes
                                // on with the remaining bizDataExt keys.
                                continue;
                            }
                            if (extinfoObj == null) {
                                continue;
                            }
                            for (Map.Entry<String, Object> entry1 : extinfoObj.entrySet()) {
                                // Null inner values become "", matching the rule for top-level
                                // nulls.
                                result.put(entry1.getKey(), entry1.getValue() == null ? "" : entry1.getValue().toString());
                            }
                            continue;
                        }
                        result.put(bizDataKey, bizDataExt.getString(bizDataKey));
                    }
                } else {
                    result.put(entry.getKey(), entry.getValue().toString());
                }
            } else {
                result.put(entry.getKey(), entry.getValue().toString());
            }
        }
        return result;

    }

    /**
     * <p>convertToStringMap.</p>
     *
     * @param params a {@link java.util.Map} object
     * @return a {@link java.util.Map} object, null when params is empty
     */
    public static Map<String, String> convertToStringMap(Map<String, ?> params) {
        // Unlike the other converters, this one returns null for null or empty input, so callers
        // must check the result.
        if (params == null || params.size() == 0) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        params.forEach((key, value) -> {
            // String.valueOf turns a null value into the text "null", not into an empty string.
            result.put(key, String.valueOf(value));
        });
        return result;
    }

    /**
     * 转成new object map
     */
    public static Map<String, Object> convertToObjMap(Map<String, String> map) {
        // Null or empty input gives a new empty map.
        if (map == null || map.size() == 0) {
            return new HashMap<>();
        }

        Map<String, Object> result = new HashMap<>();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Entries whose value is null are left out, so the result can hold fewer entries than
            // the input.
            if (entry.getValue() == null) {
                continue;
            }
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * <p>getInt.</p>
     *
     * @param valueMap a {@link java.util.Map} object
     * @param key      a {@link String} object
     * @param defValue a int
     * @return a int
     */
    public static int getInt(Map<String, Object> valueMap, String key, int defValue) {
        // valueMap must not be null. Only an exact Integer counts: a Long 5, the string "5" or a
        // null under the key all return defValue.
        if (valueMap.containsKey(key)) {
            Object val = valueMap.get(key);
            if (val instanceof Integer) {
                return ((Integer) val);
            }
        }

        return defValue;
    }

    /**
     * <p>getLong.</p>
     *
     * @param valueMap a {@link java.util.Map} object
     * @param key      a {@link String} object
     * @param defValue a {@link java.lang.Long} object
     * @return a {@link java.lang.Long} object
     */
    public static Long getLong(Map<String, Object> valueMap, String key, Long defValue) {
        // Only a boxed Long matches, so an Integer 5 under the key returns defValue. A null
        // defValue makes a null result possible.
        if (valueMap.containsKey(key)) {
            Object val = valueMap.get(key);
            if (val instanceof Long) {
                return ((Long) val);
            }
        }

        return defValue;
    }

    /**
     * <p>getString.</p>
     *
     * @param valueMap a {@link java.util.Map} object
     * @param key      a {@link String} object
     * @param defValue a {@link String} object
     * @return a {@link String} object
     */
    public static String getString(Map<String, Object> valueMap, String key, String defValue) {
        // A non-String value, such as a number, returns defValue rather than its text.
        if (valueMap.containsKey(key)) {
            Object val = valueMap.get(key);
            if (val instanceof String) {
                return ((String) val);
            }
        }

        return defValue;
    }

    public static Map<String, Object> jsonStrToObjMap(String data) {
        try {
            // The anonymous TypeReference carries the HashMap<String, Object> type to fastjson.
            // Any parse failure returns null instead of throwing.
            return JSON.parseObject(data, new TypeReference<HashMap<String, Object>>() {
            });
        } catch (Exception e) {
            return null;
        }
    }

    public static Map<String, String> jsonStrToMap(String data) {
        try {
            // The String value type reaches fastjson through the TypeReference. Any parse failure
            // returns null instead of throwing.
            return JSON.parseObject(data, new TypeReference<HashMap<String, String>>() {
            });
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return json str, maybe empty str
     */
    public static String getJson(Object obj) {
        try {
            // A serialization failure returns "" instead of throwing.
            return JSON.toJSONString(obj);
        } catch (Exception e) {
            return "";
        }
    }

}
