// Stand-in for the ANR canary SDK's compatibility-layer log: holds the logger set.
package com.alibaba.android.dingtalk.anrcanary.compat.log;

public final class CompatLog {
    public interface Logger {
        void log(String msg);

        void log(String msg, Throwable e);
    }

    private static volatile Logger sLogger;

    private CompatLog() {
    }

    public static void setLogger(Logger logger) {
        sLogger = logger;
    }
}
