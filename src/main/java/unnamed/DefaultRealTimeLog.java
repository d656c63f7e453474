/*
 * Writes each real-time log call as one space-separated debug line under a single tag, dropping
 * the timestamp in every overload.
 */
package unnamed;

import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLogLevel;
import com.alibaba.android.intl.hybrid.hybridreallog.IHybridRealTimeLog;

import java.util.Map;

/**
 * The real-time log sink always registered: writes each message to the app log.
 */
public class DefaultRealTimeLog implements IHybridRealTimeLog {
    private static final String TAG = "HybridRealTimeLog";

    @Override
    public void log(HybridRealTimeLogLevel level, String traceId, String msg) {
        // Null arguments print as "null" through string concatenation, so a missing traceId still
        // yields a line.
        Logger5.debug(TAG, level + " " + traceId + " " + msg);
    }

    @Override
    public void log(HybridRealTimeLogLevel level, String traceId, String msg, String type, String logId,
                    Map<String, Object> data, long timestamp) {
        // Field order is level, trace id, type, log id, message, then the data map's string form.
        Logger5.debug(TAG, level + " " + traceId + " " + type + " " + logId + " " + msg + " " + data);
    }

    @Override
    public void log(HybridRealTimeLogLevel level, String traceId, String msg, String type, String logId,
                    String attrKey, String attrValue, Map<String, Object> data, long timestamp) {
        // The attribute sits between the message and the data as key=value. For example, attrKey
        // "k" and attrValue "v" give "k=v".
        Logger5.debug(TAG, level + " " + traceId + " " + type + " " + logId + " " + msg + " " + attrKey + "=" + attrValue + " " + data);
    }
}
