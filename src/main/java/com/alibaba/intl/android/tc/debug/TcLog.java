package com.alibaba.intl.android.tc.debug;

import android.util.Log;

/**
 * The traffic center's debug log.
 */
public class TcLog {

    private static final String TAG = "TrafficCenter";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
