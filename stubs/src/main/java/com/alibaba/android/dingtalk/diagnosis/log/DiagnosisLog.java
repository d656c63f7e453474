// Stand-in for the diagnosis SDK's log: lines go to the logger set (none: to the Android log).
package com.alibaba.android.dingtalk.diagnosis.log;

import android.util.Log;

public final class DiagnosisLog {
    public interface Logger {
        enum LogLevel {
            DEBUG, INFO, WARN, ERROR
        }

        void log(LogLevel level, String msg);

        void log(LogLevel level, String msg, Throwable throwable);
    }

    private static volatile Logger sLogger;

    private DiagnosisLog() {
    }

    public static void setLogger(Logger logger) {
        sLogger = logger;
    }

    public static void i(String msg) {
        Logger l = sLogger;
        if (l != null) {
            l.log(Logger.LogLevel.INFO, msg);
        } else {
            Log.i("Diagnosis", String.valueOf(msg));
        }
    }
}
