// Part of the fastjson stand-in: the lenient value conversions behind the typed getters.
package com.alibaba.fastjson;

import java.math.BigDecimal;

final class TypeConversions {

    private TypeConversions() {
    }

    static String toStringValue(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        // Maps, lists and other objects are written as JSON text here, while fastjson's string
        // cast calls toString on any value, giving for instance {a=1} for a HashMap.
        return value instanceof JSON || !(value instanceof Number || value instanceof Boolean || value instanceof Character)
                ? JSON.toJSONString(value) : value.toString();
    }

    static Number toNumber(Object value) {
        if (value == null || value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        String text = value.toString().trim();
        if (text.isEmpty() || "null".equalsIgnoreCase(text)) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new JSONException("can not cast to number: " + text);
        }
    }

    static Boolean toBoolean(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        String text = value.toString().trim();
        if (text.isEmpty() || "null".equalsIgnoreCase(text)) {
            return null;
        }
        if ("true".equalsIgnoreCase(text) || "1".equals(text) || "Y".equalsIgnoreCase(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text) || "N".equalsIgnoreCase(text)) {
            return false;
        }
        throw new JSONException("can not cast to boolean: " + text);
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> clazz) {
        if (value == null || clazz.isInstance(value)) {
            return (T) value;
        }
        if (clazz == String.class) {
            return (T) toStringValue(value);
        }
        if (value instanceof String && !(clazz == JSONObject.class || clazz == JSONArray.class)) {
            String text = (String) value;
            if (text.trim().startsWith("{") || text.trim().startsWith("[")) {
                return JSON.parseObject(text, clazz);
            }
        }
        return JSON.GSON.fromJson(JSON.toTree(value), clazz);
    }
}
