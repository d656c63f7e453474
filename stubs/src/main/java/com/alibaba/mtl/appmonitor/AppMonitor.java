// Stand-in for the app-monitor SDK (com.alibaba.mtl.appmonitor.AppMonitor): there is no monitoring
// backend here, so alarm samples go to the system log.
package com.alibaba.mtl.appmonitor;

import android.util.Log;

/**
 * Each commit writes only one log line, info on success and warn on failure; nothing is counted or
 * uploaded.
 */
public class AppMonitor {
    private static final String TAG = "AppMonitor";

    public static class Alarm {
        public static void commitSuccess(String module, String monitorPoint) {
            Log.i(TAG, module + "/" + monitorPoint + " success");
        }

        public static void commitFail(String module, String monitorPoint, String errorCode, String errorMsg) {
            Log.w(TAG, module + "/" + monitorPoint + " fail " + errorCode + " " + errorMsg);
        }

        public static void commitSuccess(String module, String monitorPoint, String arg) {
            Log.i(TAG, module + "/" + monitorPoint + " success " + arg);
        }

        public static void commitFail(String module, String monitorPoint, String arg, String errorCode, String errorMsg) {
            Log.w(TAG, module + "/" + monitorPoint + " fail " + errorCode + " " + errorMsg + " " + arg);
        }
    }
}
