/*
 * Wraps PreferenceHelper so every boolean, string and long read or write goes to the single
 * preference file ali_traffic_center_sp, letting callers pass only a context and a key.
 */
package com.alibaba.intl.android.tc.util;

import android.content.Context;

import unnamed.PreferenceHelper;

/**
 * Persistent kv
 */
public class TcPreferences{

    /** Key -- Source channel name. */
    public static final String SP_KEY_SOURCE_CHANNEL = "key_source_channel";
    /** Key -- Is paid channel or not. */
    public static final String SP_KEY_IS_FROM_PAID_CHANNEL = "key_is_from_paid_channel";
    public static final String SP_KEY_APP_INSTALL_ID = "app_install_id";
    public static final String SP_KEY_INSTALL_SRC = "key_install_src";

    /**
     * Every accessor below targets this file, so a value written into a different file is not seen
     * by these reads, even under the same key.
     */
    private static final String TC_SP_FILE_NAME = "ali_traffic_center_sp";

    /**
     * Absent keys read as false, so a stored false and a missing entry look the same.
     */
    public static boolean getBoolean(Context context, String key){
        return PreferenceHelper.getBooleanFromFile(context, TC_SP_FILE_NAME, key, false);
    }

    public static void putBoolean(Context context, String key, boolean value){
        PreferenceHelper.putBooleanInFile(context, TC_SP_FILE_NAME, key, value);
    }

    public static String getString(Context context, String key){
        return PreferenceHelper.getStringFromFile(context, TC_SP_FILE_NAME, key);
    }

    public static void putString(Context context, String key, String value){
        PreferenceHelper.putStringInFile(context, TC_SP_FILE_NAME, key, value);
    }

    public static long getLong(Context context, String key){
        return PreferenceHelper.getLongFromFile(context, TC_SP_FILE_NAME, key);
    }

    public static void putLong(Context context, String key, long value){
        PreferenceHelper.putLongInFile(context, TC_SP_FILE_NAME, key, value);
    }
}
