/*
 * Gives a route request default hooks that report each routing stage to the real-time logger:
 * start, target found, exception, loss, and each before and transform step. Each hook passes this,
 * so the entry is tagged with the implementer's route id and name. Every hook first checks
 * isRealTimeLogEnable and returns without logging when it is false, so when logging is off a hook
 * costs only that check. The hooks keep no state of their own and the caller sets their order. For
 * example, BeforeInvokeHandler calls onBeforeStartLog on the request at every step, onBeforeLog
 * for each step, and onBeforeEndLog just before the final handler.
 */
package android.nirvana.core.bus.realtimelog;

import android.nirvana.core.bus.route.Before;
import android.nirvana.core.bus.route.transform.IUrlTransform;
import android.text.TextUtils;

import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLogLevel;
import com.alibaba.android.sourcingbase.SourcingBase;

import unnamed.LogConstants;
import unnamed.RealTimeLogger;
import unnamed.RouteRequest;

public interface IRouteRealTime {
    String getRealTimeRouteId();

    String getRealTimeRouteName();

    /**
     * Logging is on in any build that is not an AAB, and in an AAB build only when debug or the
     * HTTPS hook flag is set; all three flags are read again on each call.
     */
    default boolean isRealTimeLogEnable() {
        return !SourcingBase.getInstance().getRuntimeContext().isAAB()
                || SourcingBase.getInstance().getRuntimeContext().isDebug()
                || SourcingBase.getInstance().getRuntimeContext().isHttpsHook();
    }

    default void onRouteStartRealTimeLog() {
        if (!isRealTimeLogEnable()) {
            return;
        }
        RealTimeLogger.logEvent(LogConstants.ROUTE_START_EVENT, this);
    }

    default void onRouteFindRealTimeLog(Class targetClass) {
        if (!isRealTimeLogEnable()) {
            return;
        }
        // A null class is logged as the text "null" instead of failing in getName.
        String loc = targetClass != null ? targetClass.getName() : "null";
        RealTimeLogger.logEventInfo(LogConstants.ROUTE_FIND_EVENT, this, loc);
    }

    default void onRouteExceptionRealTimeLog(Exception e) {
        if (!isRealTimeLogEnable()) {
            return;
        }
        // Only a null exception becomes the text "null"; an exception whose message is null passes
        // null on as the info.
        String loc = e != null ? e.getMessage() : "null";
        RealTimeLogger.logEventInfo(LogConstants.ROUTE_EXCEPTION_EVENT, this, loc);
    }

    default void onRouteLossRealTimeLog() {
        if (!isRealTimeLogEnable()) {
            return;
        }
        RealTimeLogger.logEvent(LogConstants.ROUTE_LOSS_EVENT, this);
    }

    default void onBeforeLog(RouteRequest request, Before before) {
        if (!isRealTimeLogEnable()) {
            return;
        }
        // Logs only the simple class name of the step; with logging on, a null before throws from
        // getClass.
        RealTimeLogger.logMessage(HybridRealTimeLogLevel.Debug, this, String.format("before in: %s", before.getClass().getSimpleName()));
    }

    default void onBeforeStartLog(RouteRequest request) {
        if (!isRealTimeLogEnable()) {
            return;
        }
        RealTimeLogger.logMessage(HybridRealTimeLogLevel.Debug, this, String.format("startBefore: %s", request.getUrl()));
    }

    default void onBeforeEndLog(RouteRequest request) {
        if (!isRealTimeLogEnable()) {
            return;
        }
        RealTimeLogger.logMessage(HybridRealTimeLogLevel.Debug, this, String.format("before Result: %s", request.getUrl()));
    }

    default void onTransformLog(IUrlTransform transform) {
        if (!isRealTimeLogEnable()) {
            return;
        }
        RealTimeLogger.logMessage(HybridRealTimeLogLevel.Debug, this, String.format("transform in: %s", transform.getClass().getSimpleName()));
    }

    default void onTransformStartLog(String result) {
        if (!isRealTimeLogEnable()) {
            return;
        }
        // A null or empty url is logged as "empty url", so the line never shows a blank value.
        RealTimeLogger.logMessage(HybridRealTimeLogLevel.Debug, this, String.format("startTransform: %s", TextUtils.isEmpty(result) ? "empty url" : result));
    }

    default void onTransformEndLog(String result) {
        if (!isRealTimeLogEnable()) {
            return;
        }
        RealTimeLogger.logMessage(HybridRealTimeLogLevel.Debug, this, String.format("transform Result: %s", TextUtils.isEmpty(result) ? "empty result" : result));
    }
}
