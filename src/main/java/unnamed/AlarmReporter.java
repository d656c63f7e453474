package unnamed;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.statistic.AlarmObject;
import android.alibaba.track.base.statistic.CountObject;

import java.util.Map;

/**
 * Reports success-or-failure samples (alarms) as monitor events named "module_monitorPoint".
 */
public class AlarmReporter {

    public static void report(AlarmObject alarm) {
        if (alarm == null) {
            return;
        }
        TrackMap trackMap = new TrackMap()
                .addMap("success", alarm.success)
                .addMap("arg", alarm.arg);
        if (!alarm.success) {
            trackMap.addMap("errorCode", alarm.errorCode).addMap("errorMsg", alarm.errorMsg);
        }
        MonitorTrackInterface.getInstance().sendCustomEvent(alarm.module + "_" + alarm.monitorPoint, trackMap);
    }

    /**
     * Reports one measured sample (dimension and measure values) as the monitor event
     * "module_monitorPoint".
     */
    public static void report(String module, String monitorPoint, Map<String, String> dimensionValues,
                              Map<String, String> measureValues) {
        TrackMap trackMap = new TrackMap();
        if (dimensionValues != null) {
            trackMap.putAll(dimensionValues);
        }
        if (measureValues != null) {
            trackMap.putAll(measureValues);
        }
        MonitorTrackInterface.getInstance().sendCustomEvent(module + "_" + monitorPoint, trackMap);
    }

    /**
     * Reports one counter sample (its argument and the value to add) as the monitor event
     * "module_monitorPoint".
     */
    public static void reportCount(CountObject count) {
        if (count == null) {
            return;
        }
        TrackMap trackMap = new TrackMap()
                .addMap("arg", count.arg)
                .addMap("value", String.valueOf(count.value));
        MonitorTrackInterface.getInstance().sendCustomEvent(count.module + "_" + count.monitorPoint, trackMap);
    }
}
