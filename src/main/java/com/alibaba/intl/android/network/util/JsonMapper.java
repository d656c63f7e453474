package com.alibaba.intl.android.network.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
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
     * A JSON array as a list of the given element type; null for null or blank text.
     */
    public static <T> ArrayList<T> string2PojoList(String json, Class<T> clazz) {
        List<T> list = JSON.parseArray(json, clazz);
        return list == null ? null : new ArrayList<>(list);
    }

    /**
     * A JSON object as a map with its values converted to the given type (JSON keys are strings);
     * null for null or blank text. Text that is not a JSON object fails with an IOException.
     */
    public static <K, V> HashMap<K, V> json2HashMap(String json, Class<K> keyClass, Class<V> valueClass) throws IOException {
        JSONObject object;
        try {
            object = JSON.parseObject(json);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
        if (object == null) {
            return null;
        }
        HashMap<K, V> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            map.put(keyClass.cast(entry.getKey()),
                    entry.getValue() == null ? null : object.getObject(entry.getKey(), valueClass));
        }
        return map;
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
