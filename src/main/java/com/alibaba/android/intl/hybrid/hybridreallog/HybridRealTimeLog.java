package com.alibaba.android.intl.hybrid.hybridreallog;

import java.util.Map;

/**
 * Entry point of the real-time log; writes go to the registered sink and are dropped while none is
 * registered.
 */
public class HybridRealTimeLog {
    private static volatile IHybridRealTimeLog sLog;

    public static void registerLog(IHybridRealTimeLog log) {
        sLog = log;
    }

    public static void log(HybridRealTimeLogLevel level, String traceId, String msg) {
        IHybridRealTimeLog log = sLog;
        if (log != null) {
            log.log(level, traceId, msg);
        }
    }

    public static void log(HybridRealTimeLogLevel level, String traceId, String msg, String type,
                           String logId, Map<String, Object> data, long timestamp) {
        IHybridRealTimeLog log = sLog;
        if (log != null) {
            log.log(level, traceId, msg, type, logId, data, timestamp);
        }
    }
}
