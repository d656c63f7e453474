package com.alibaba.openatm.util;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Typed reads of loosely typed map values (message bodies, extensions): numbers and booleans may be
 * stored as numbers, booleans or strings; a missing or unreadable value gives the default.
 */
public final class ValueUtil {

    private ValueUtil() {
    }

    public static boolean getBoolean(@Nullable Map<String, ?> map, String key) {
        Object value = map != null ? map.get(key) : null;
        return value instanceof Boolean ? (Boolean) value : value != null && "true".equalsIgnoreCase(String.valueOf(value));
    }

    public static String getString(@Nullable Map<String, ?> map, String key, String def) {
        Object value = map != null ? map.get(key) : null;
        return value != null ? String.valueOf(value) : def;
    }

    public static long getLong(@Nullable Map<String, ?> map, String key, long def) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value != null ? (long) Double.parseDouble(String.valueOf(value)) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int getInteger(@Nullable Map<String, ?> map, String key, int def) {
        return (int) getLong(map, key, def);
    }
}
