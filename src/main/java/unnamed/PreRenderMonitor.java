/*
 * Sends a pre-render outcome to the alarm reporter as module "Hybrid", point "PreRender", with URL
 * and status-name dimensions. Null data reports nothing.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports pre-render outcomes as the monitor event "Hybrid_PreRender".
 */
public class PreRenderMonitor {
    public static void commit(PreRenderMonitorData data) {
        if (data == null) {
            return;
        }
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("url", data.url);
        // A missing status is reported as a null dimension rather than skipped.
        dimensions.put("status", data.status == null ? null : data.status.name());
        AlarmReporter.report("Hybrid", "PreRender", dimensions, null);
    }
}
