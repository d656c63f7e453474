/*
 * Sends three kinds of page-monitoring events to AlarmReporter under the SSRPageMonitor tag. Each
 * method copies fields of its record as strings into a dimension map and a measure map, then
 * reports both under its own event name. A null record sends nothing, and any exception thrown
 * while building or reporting is caught and logged through Logger5, so it never reaches the
 * caller.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class SSRPageMonitorReporter {

    public static final String TAG = "SSRPageMonitor";

    public static void reportEarlyRequest(EarlyRequestInfo earlyRequestInfo) {
        try {

            if (earlyRequestInfo != null) {
                Map<String, String> dimens = new HashMap<>();//维度（key，value）
                Map<String, String> meausures = new HashMap<>();//指标（key，value）
                dimens.put("url", earlyRequestInfo.url);
                // Booleans are sent as "1" or "0", since both maps hold only string values.
                dimens.put("isHit", earlyRequestInfo.isHit ? "1" : "0");

                meausures.put("earlyReqStartTime", String.valueOf(earlyRequestInfo.earlyReqStartTime));
                meausures.put("realReqStartTime", String.valueOf(earlyRequestInfo.realReqStartTime));
                meausures.put("requestEndTime", String.valueOf(earlyRequestInfo.requestEndTime));

                AlarmReporter.report(TAG, "SSRPageMonitor_Early", dimens, meausures);
            }
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
        }
    }

    public static void reportDownload(PageParams state) {
        try {

            if (state != null) {
                Map<String, String> dimens = new HashMap<>();//维度（key，value）
                Map<String, String> meausures = new HashMap<>();//指标（key，value）
                // The PageParams fields are relabelled: key as url, value as scene, enabled as ret
                // and count as status, while timestamp and weight become the time and size
                // measures.
                dimens.put("url", state.key);
                dimens.put("scene", state.value);
                dimens.put("ret", state.enabled ? "1" : "0");
                dimens.put("status", String.valueOf(state.count));

                meausures.put("time", String.valueOf(state.timestamp));
                meausures.put("size", String.valueOf(state.weight));

                AlarmReporter.report(TAG, "SSRPageMonitor_Download", dimens, meausures);
            }
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
        }
    }

    public static void reportSnapshot(SSRPageSnapshotRecord ssr) {
        try {
            if (ssr != null) {
                Map<String, String> dimens = new HashMap<>();//维度（key，value）
                // The measure map stays empty and only the URL and the status code are sent; a
                // null status throws inside the try and is only logged.
                HashMap<String, String> meausures = new HashMap<>();//指标（key，value）
                dimens.put("url", ssr.realKey);
                dimens.put("isHit", String.valueOf(ssr.status.getCode()));
                AlarmReporter.report(TAG, "SSRPageMonitor_Snapshot", dimens, meausures);
            }
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
        }

    }
}
