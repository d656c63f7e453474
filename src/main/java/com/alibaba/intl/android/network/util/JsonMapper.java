package com.alibaba.intl.android.network.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON text to objects and back, through fastjson.
 */
public class JsonMapper {

    /**
     * Null for null or blank text; throws when the text is not JSON of that shape.
     */
    public static <T> T json2pojo(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static String getJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * The JSON text of one top-level member, e.g. the "data" part of a gateway answer; a string
     * member comes back as the string itself, a missing one as null.
     */
    public static String getPartJson(String json, String key) {
        JSONObject object = JSON.parseObject(json);
        if (object == null) {
            return null;
        }
        return object.getString(key);
    }

    /**
     * Null for null or blank text; throws when the text is not a JSON array of that type.
     */
    public static <T> List<T> string2PojoList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }

    /**
     * The members of a JSON object, each value as text (nested objects as their JSON); null for
     * null or blank text.
     */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> jsonToMap(String json) {
        JSONObject object = JSON.parseObject(json);
        if (object == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        for (String key : object.keySet()) {
            map.put(key, object.getString(key));
        }
        return (Map<String, V>) map;
    }
}
