package com.alibaba.openatm.util;

/**
 * Debug switches of the IM module. A switch is set as a JVM system property
 * (e.g. {@code -Dim_card_refactor_debug=true}); an unset switch answers null so that the
 * caller keeps its remote configuration.
 */
public class ImDebugUtils {

    public static Boolean isDebugOpen(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            return null;
        }
        return Boolean.valueOf(value);
    }
}
