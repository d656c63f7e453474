package com.alibaba.intl.android.mtop;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Headers added to every mtop request, such as the signed-in member's id. A request's own header
 * of the same name wins.
 */
public class SourcingInterceptor {

    private static final Map<String, String> sMtopRequestHeaders = new ConcurrentHashMap<>();

    public static void addMtopRequestHeader(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        sMtopRequestHeaders.put(key, value);
    }

    public static void removeMtopRequestHeader(String key) {
        if (key == null) {
            return;
        }
        sMtopRequestHeaders.remove(key);
    }

    public static Map<String, String> getMtopRequestHeaders() {
        return new HashMap<>(sMtopRequestHeaders);
    }
}
