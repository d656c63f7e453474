// Stand-in for the diagnosis SDK's helpers: named timestamps kept in the app's preferences (0 when unset).
package com.alibaba.android.dingtalk.diagnosis.utils;

import android.content.Context;

public final class DiagnosisUtils {
    private static final String PREFS = "Diagnosis";

    private DiagnosisUtils() {
    }

    public static long getTimestamp(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, 0L);
    }

    public static void setTimestamp(Context context, String key, long time) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(key, time).apply();
    }
}
