// Stand-in for the analytics SDK manager: app version, global properties and session values.
package com.alibaba.analytics;

import com.ut.mini.UTAnalytics;

public class AnalyticsMgr {

    private static final long SESSION_TIMESTAMP = System.currentTimeMillis();

    /** The analytics service handle; null until {@link #init} binds it. */
    public static volatile IAnalytics iAnalytics;

    public static synchronized void init(android.content.Context context) {
        if (iAnalytics == null && context != null) {
            iAnalytics = new IAnalytics() {
            };
        }
    }

    public static void setAppVersion(String appVersion) {
        UTAnalytics.getInstance().getDefaultTracker().setGlobalProperty("_appVersion", appVersion);
    }

    public static void setGlobalProperty(String key, String value) {
        UTAnalytics.getInstance().getDefaultTracker().setGlobalProperty(key, value);
    }

    /** "session_timestamp" is when this process's analytics session began, in milliseconds. */
    public static String getValue(String key) {
        if ("session_timestamp".equals(key)) {
            return String.valueOf(SESSION_TIMESTAMP);
        }
        return UTAnalytics.getInstance().getDefaultTracker().getGlobalProperty(key);
    }
}
