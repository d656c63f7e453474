package android.alibaba.track.base;

import android.alibaba.track.base.model.TrackMap;

import java.util.Map;

/**
 * Performance measurements of a module's monitor point: dimensions (what was measured) and
 * values (the numbers), sent together as one monitor event named "module_monitorPoint".
 */
public class PerformanceTrackInterface {

    private static final PerformanceTrackInterface INSTANCE = new PerformanceTrackInterface();

    public static PerformanceTrackInterface getInstance() {
        return INSTANCE;
    }

    public void commitPerformance(String module, String monitorPoint, Map<String, String> dimensionValues, Map<String, String> valueMap) {
        TrackMap trackMap = new TrackMap(dimensionValues).addMapAll(valueMap);
        MonitorTrackInterface.getInstance().sendCustomEvent(module + "_" + monitorPoint, trackMap);
    }
}
