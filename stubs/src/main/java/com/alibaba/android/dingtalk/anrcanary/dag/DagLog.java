// Stand-in for the ANR canary SDK's lock-graph log switch.
package com.alibaba.android.dingtalk.anrcanary.dag;

public final class DagLog {
    private static volatile boolean sDebug;

    private DagLog() {
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }
}
