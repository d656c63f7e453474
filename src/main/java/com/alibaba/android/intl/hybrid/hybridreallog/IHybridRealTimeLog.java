/*
 * Whatever sink is given to HybridRealTimeLog.registerLog receives the first two overloads from
 * that class's static log methods.
 */
package com.alibaba.android.intl.hybrid.hybridreallog;

import java.util.Map;

/**
 * A sink for the real-time log: plain messages and structured events.
 */
public interface IHybridRealTimeLog {

    void log(HybridRealTimeLogLevel level, String traceId, String msg);

    void log(HybridRealTimeLogLevel level, String traceId, String msg, String type,
             String logId, Map<String, Object> data, long timestamp);

    /**
     * This is the structured form plus one attribute key and value; HybridRealTimeLog forwards no
     * call here.
     */
    void log(HybridRealTimeLogLevel level, String traceId, String msg, String type,
             String logId, String attrKey, String attrValue, Map<String, Object> data, long timestamp);
}
