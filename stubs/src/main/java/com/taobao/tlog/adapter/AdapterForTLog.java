// Stand-in for the TLog adapter other SDKs log through: the level threshold ("V".."E") and the
// lines, which go to the TLog stand-in under the module "adapter".
package com.taobao.tlog.adapter;

import com.taobao.tao.log.TLog;

public class AdapterForTLog {
    private static volatile String sLogLevel = "I";

    public static boolean isValid() {
        return true;
    }

    public static String getLogLevel() {
        return sLogLevel;
    }

    public static void setLogLevel(String level) {
        sLogLevel = level;
    }

    public static void logd(String tag, String msg) {
        TLog.logd("adapter", tag, msg);
    }

    public static void logi(String tag, String msg) {
        TLog.logi("adapter", tag, msg);
    }

    public static void logw(String tag, String msg) {
        TLog.logw("adapter", tag, msg);
    }

    public static void logw(String tag, String msg, Throwable throwable) {
        TLog.logw("adapter", tag, msg + "\n" + android.util.Log.getStackTraceString(throwable));
    }

    public static void loge(String tag, String msg) {
        TLog.loge("adapter", tag, msg);
    }

    public static void loge(String tag, String msg, Throwable throwable) {
        TLog.loge("adapter", tag, msg + "\n" + android.util.Log.getStackTraceString(throwable));
    }
}
