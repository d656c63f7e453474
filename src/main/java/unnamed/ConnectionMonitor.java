/*
 * Each field of the data becomes one entry: host, method, status and network type as dimensions,
 * cost as the only measure. A null data sends nothing.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Reports pre-built connections as the monitor sample "ConnectionMonitor_preBuildConnection". */
public class ConnectionMonitor {

    public static void commit(ConnectionMonitorData data) {
        if (data == null) {
            return;
        }
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("host", data.host);
        dimensions.put("method", data.method);
        dimensions.put("status", data.status);
        dimensions.put("netType", data.netType);
        Map<String, String> measures = new HashMap<>();
        // Sent as decimal text, for example a cost of 120 becomes "120".
        measures.put("cost", String.valueOf(data.cost));
        AlarmReporter.report("ConnectionMonitor", "preBuildConnection", dimensions, measures);
    }
}
