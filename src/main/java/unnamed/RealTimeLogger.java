/*
 * Sends every line under the route's real-time id. logMessage passes bare text at a chosen level.
 * Both event methods log at Info under the app route category, with the route's name under URL_KEY
 * and optional detail under CONTENT_KEY.
 */
package unnamed;

import android.nirvana.core.bus.realtimelog.IRouteRealTime;

import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLog;
import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLogLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes the steps of one route to the real-time log, traced by the route's id.
 */
public class RealTimeLogger {

    public static void logMessage(HybridRealTimeLogLevel level, IRouteRealTime route, String message) {
        HybridRealTimeLog.log(level, route.getRealTimeRouteId(), message);
    }

    public static void logEvent(String event, IRouteRealTime route) {
        // Same as logEventInfo with no detail, so the data holds only the route name.
        logEventInfo(event, route, null);
    }

    public static void logEventInfo(String event, IRouteRealTime route, String info) {
        Map<String, Object> data = new HashMap<>();
        data.put(LogConstants.URL_KEY, route.getRealTimeRouteName());
        // With a null info, CONTENT_KEY is left out of the data rather than stored as null.
        if (info != null) {
            data.put(LogConstants.CONTENT_KEY, info);
        }
        // Timestamped with the wall-clock time at the moment of the call.
        HybridRealTimeLog.log(HybridRealTimeLogLevel.Info, route.getRealTimeRouteId(), event,
                LogConstants.APP_ROUTE_CATEGORY, event, data, System.currentTimeMillis());
    }
}
