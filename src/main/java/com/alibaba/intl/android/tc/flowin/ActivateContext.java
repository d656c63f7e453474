package com.alibaba.intl.android.tc.flowin;

import android.content.Context;

import com.alibaba.intl.android.tc.util.TcPreferences;

/**
 * The activation (first start) of this install: its uuid and time, kept in the traffic center's
 * preferences so the activation report of a later start carries the same values.
 */
public class ActivateContext {

    private static final String KEY_ACTIVATE_UUID = "key_tc_activate_uuid";
    private static final String KEY_ACTIVATE_TIME = "key_tc_activate_time";

    public static void saveActivateUuid(Context context, String uuid) {
        TcPreferences.putString(context, KEY_ACTIVATE_UUID, uuid);
    }

    public static void saveActivateTime(Context context, long time) {
        TcPreferences.putLong(context, KEY_ACTIVATE_TIME, time);
    }

    public static String getUuid(Context context) {
        return TcPreferences.getString(context, KEY_ACTIVATE_UUID);
    }

    /**
     * @return the activation time in ms, 0 before the first start saved it
     */
    public static long getActivateTime(Context context) {
        return TcPreferences.getLong(context, KEY_ACTIVATE_TIME);
    }
}
