/*
 * Adapts the database logger interface to AppMonitor. Each callback turns its plain strings, maps
 * and lists into AppMonitor model sets and forwards them. Stats go to AppMonitor.Stat, pass and
 * fail alarms go to AppMonitor.Alarm, and metric schemas go to AppMonitor.register.
 */
package unnamed;

import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;
import com.taobao.android.alivfsdb.IDBLogger;

import java.util.List;
import java.util.Map;

public class AppMonitorDbLogger implements IDBLogger {
    public static final String TAG = "AVFSAliDBLogger";

    @Override
    public void commitStat(String module, String monitorpoint, Map<String, String> dimensions, Map<String, Double> metrics) {
        // A null dimensions map is sent as a null value set, while the metrics map is always
        // handed to MeasureValueSet.create as given.
        AppMonitor.Stat.commit(module, monitorpoint, dimensions != null ?
                DimensionValueSet.fromStringMap(dimensions) : null, MeasureValueSet.create(metrics));
    }

    @Override
    public void commitAlarmFail(String module, String monitorPoint, String arg, String errorCode, String errorMsg) {
        AppMonitor.Alarm.commitFail(module, monitorPoint, arg, errorCode, errorMsg);
    }

    @Override
    public void commitAlarmSuccess(String module, String monitorPoint, String arg) {
        AppMonitor.Alarm.commitSuccess(module, monitorPoint, arg);
    }

    @Override
    public void registerMetrics(String module, String monitorPoint, List<String> dimensions2,
        List<String> metrics2) {
        DimensionSet dimensions = DimensionSet.create(dimensions2);
        MeasureSet metrics = MeasureSet.create(metrics2);
        // AppMonitor.register takes the measure set before the dimension set, the reverse of this
        // method's parameter order.
        AppMonitor.register(module, monitorPoint, metrics, dimensions);
    }
}
