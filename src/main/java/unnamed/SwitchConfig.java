/*
 * Holds process-wide switches as public static fields that other code reads and assigns directly,
 * with no accessors or synchronization. Flags without an initializer start false and retryCount
 * starts at 0. appId and appName start empty, and page visibility uses the CANVAS algorithm by
 * default.
 */
package unnamed;

import com.taobao.monitor.impl.common.PageVisibleAlgorithm;

public class SwitchConfig {

    public static boolean debugEnabled;

    public static boolean traceEnabled;

    public static boolean strictMode = false;

    public static boolean cacheEnabled = true;

    public static boolean prefetchEnabled = true;

    public static boolean logEnabled;

    public static boolean reportEnabled = true;

    public static boolean monitorEnabled = true;

    public static boolean sampleEnabled = true;

    public static boolean uploadEnabled = true;

    public static boolean compressEnabled = true;

    public static int retryCount;

    public static final String NEED_APM_SPEED_KEY = "needApmSpeed";
    public static final String NEED_DATAHUB_KEY = "needDatahub";

    public static PageVisibleAlgorithm visibleAlgorithm = PageVisibleAlgorithm.CANVAS;

    public static boolean visibleEnabled = true;

    public static String appId = "";

    public static String appName = "";

}
