/*
 * Implements IHybridRealTimeLog by passing each call to RVLogger. Each call's level is converted
 * with RVLLevel.valueOf from level.value, with Verbose also passed. The constructor initialises
 * RVLogger with the application context.
 */
package unnamed;

import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLogLevel;
import com.alibaba.android.intl.hybrid.hybridreallog.IHybridRealTimeLog;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.taobao.android.riverlogger.RVLLevel;
import com.taobao.android.riverlogger.RVLogger;

import java.util.Map;

/**
 * HybridRealTimeLogger 打点工具依赖的桥
 *
 */
public class RealTimeLogBridge implements IHybridRealTimeLog {

    public final boolean loggerReady;

    public RealTimeLogBridge() {
        boolean ready;
        WebUrlUtils.isPageSize16Kb();
        try {
            RVLogger.init(SourcingBase.getInstance().getApplicationContext());
            ready = true;
        } catch (NoClassDefFoundError ignore) {
            ready = false;
        }
        loggerReady = ready;
    }

    @Override
    public void log(HybridRealTimeLogLevel level, String traceId, String msg) {
        RVLogger.log(RVLLevel.valueOf(level.value, RVLLevel.Verbose), traceId, msg);
    }

    @Override
    public void log(HybridRealTimeLogLevel level, String traceId, String msg, String type,
                    String logId, Map<String, Object> data, long timestamp) {
        // Builds one structured record: the event id and message, the category, the extra data map
        // and the given timestamp.
        RVLogger.build(RVLLevel.valueOf(level.value, RVLLevel.Verbose), traceId)
                .event(logId, msg)
                .category(type)
                .append(data)
                .timestamp(timestamp)
                .done();
    }

    @Override
    public void log(HybridRealTimeLogLevel level, String traceId, String msg, String type, String
            logId, String attrKey, String attrValue, Map<String, Object> data, long timestamp) {
        // Same record as the overload above, with one extra key/value attribute.
        RVLogger.build(RVLLevel.valueOf(level.value, RVLLevel.Verbose), traceId)
                .event(logId, msg)
                .category(type)
                .attribute(attrKey, attrValue, 1)
                .append(data)
                .timestamp(timestamp)
                .done();
    }
}
