package com.alibaba.intl.android.network.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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
}
