// Stand-in for the ANR canary SDK's preference helper: named SharedPreferences of the application context.
package com.alibaba.android.dingtalk.anrcanary.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Without a context from ACUtils.init, contains gives false and setBoolean and removeAll do
 * nothing.
 */
public final class ACPreferenceUtils {
    private ACPreferenceUtils() {
    }

    private static SharedPreferences prefs(String name) {
        Context context = ACUtils.getApplicationContext();
        return context == null ? null : context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean contains(String name, String key) {
        SharedPreferences p = prefs(name);
        return p != null && p.contains(key);
    }

    public static void setBoolean(String name, String key, boolean value) {
        SharedPreferences p = prefs(name);
        if (p != null) {
            p.edit().putBoolean(key, value).apply();
        }
    }

    public static void removeAll(String name) {
        SharedPreferences p = prefs(name);
        if (p != null) {
            p.edit().clear().apply();
        }
    }
}
