package unnamed;

import android.alibaba.track.base.statistic.AlarmObject;

/**
 * Reports a failed push registration or bind as a failed alarm of the ASApp module, with the
 * monitor point named by the caller.
 */
public class AgooFailureReporter {

    public static void report(String monitorPoint, Object arg, String errorCode, String errorMsg) {
        AlarmObject alarmObject = new AlarmObject();
        alarmObject.success = false;
        alarmObject.module = "ASApp";
        alarmObject.monitorPoint = monitorPoint;
        alarmObject.arg = arg == null ? null : String.valueOf(arg);
        alarmObject.errorCode = errorCode;
        alarmObject.errorMsg = errorMsg;
        AlarmReporter.report(alarmObject);
    }
}
