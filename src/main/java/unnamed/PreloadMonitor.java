/*
 * Reports preload download and lookup results to AlarmReporter under one module name, turning each
 * result's fields into two string maps. Both methods ignore a null result and catch any exception,
 * logging it instead of passing it on.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class PreloadMonitor {
    public static final String MODULE = "DinamicPreloadMonitor";
    public static final String MONITOR = MODULE;
    /**
     * Point names are built from the module name, giving DinamicPreloadMonitor_Download and
     * DinamicPreloadMonitor_Get.
     */
    public static final String DOWNLOAD_POINT = MODULE + "_Download";
    public static final String GET_POINT = MODULE + "_Get";

    public static void reportDownload(DownloadResult result) {
        if (result == null) {
            return;
        }
        try {
            // ds holds url, biz, outcome and status, and feature holds time and size; every value
            // is a string, so numbers go through String.valueOf.
            Map<String, String> ds = new HashMap<>();
            Map<String, String> feature = new HashMap<>();
            ds.put("url", result.url);
            ds.put("biz", result.biz);
            // Success is written as "1" and failure as "0".
            ds.put("ret", result.success ? "1" : "0");
            ds.put("status", String.valueOf(result.status));
            feature.put("time", String.valueOf(result.costTime));
            feature.put("size", String.valueOf(result.size));

            AlarmReporter.report(MODULE, DOWNLOAD_POINT, ds, feature);
        } catch (Exception e) {
            Logger4.error(MODULE, e.toString());
        }
    }

    public static void reportGet(TrackingRecord result) {
        if (result == null) {
            return;
        }
        try {
            Map<String, String> ds = new HashMap<String, String>();
            // feature stays empty for lookups, and the record's key, label and count fill the url,
            // biz and status entries.
            Map<String, String> feature = new HashMap<String, String>();
            ds.put("url", result.key);
            ds.put("biz", result.label);
            ds.put("status", String.valueOf(result.count));
            AlarmReporter.report(MODULE, GET_POINT, ds, feature);
        } catch (Exception e) {
            Logger4.error(MODULE, e.toString());
        }
    }
}
