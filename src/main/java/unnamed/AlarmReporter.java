package unnamed;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.statistic.AlarmObject;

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
}
