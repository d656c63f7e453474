/*
 * Implementers supply an id, name and route and call each hook from the matching lifecycle step.
 * Each hook writes one Info entry under ACTIVITY_CATEGORY, carrying the name and route plus the
 * current wall-clock time. Nothing is written while isActivityRealTimeLogEnable is false.
 */
package android.alibaba.support.realtimelog;

import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLog;
import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLogLevel;
import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Default hooks that write each step of a screen's life to the real-time log; implementers
 * supply the id, name and route.
 */
public interface IActivityRealTime {

    String ACTIVITY_CATEGORY = "ICBU/App_Page";

    String getRealTimeActivityId();

    String getRealTimeActivityName();

    String getRealTimeActivityRoute();

    /**
     * False only for an app-bundle build that is neither debug nor HTTPS-hooked; it is checked on
     * every event.
     */
    default boolean isActivityRealTimeLogEnable() {
        RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
        return !runtimeContext.isAAB() || runtimeContext.isDebug() || runtimeContext.isHttpsHook();
    }

    /**
     * The event name fills two arguments of the log call, and a fresh map holds the name under
     * "name" and the route under "url".
     */
    private void logActivityEvent(String event) {
        if (!isActivityRealTimeLogEnable()) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("name", getRealTimeActivityName());
        data.put("url", getRealTimeActivityRoute());
        HybridRealTimeLog.log(HybridRealTimeLogLevel.Info, getRealTimeActivityId(), event,
                ACTIVITY_CATEGORY, event, data, System.currentTimeMillis());
    }

    default void onCreateStartRealTimeLog() {
        logActivityEvent("onCreateStart");
    }

    default void onCreateEndRealTimeLog() {
        logActivityEvent("onCreateEnd");
    }

    default void onStartRealTimeLog() {
        logActivityEvent("onStart");
    }

    default void onResumeRealTimeLog() {
        logActivityEvent("onResume");
    }

    default void onPauseRealTimeLog() {
        logActivityEvent("onPause");
    }

    default void onDestroyRealTimeLog() {
        logActivityEvent("onDestroy");
    }
}
