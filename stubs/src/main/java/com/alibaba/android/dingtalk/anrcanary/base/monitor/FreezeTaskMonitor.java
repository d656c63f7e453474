// Stand-in for the ANR canary SDK's freeze monitor: a freeze of the main thread (its total and coarse parts,
// in ms) goes to the canary's log.
package com.alibaba.android.dingtalk.anrcanary.base.monitor;

import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;

public final class FreezeTaskMonitor {
    private FreezeTaskMonitor() {
    }

    public static void notifyTaskFreeze(long totalDuration, long coarseDuration) {
        ACLog.i("task freeze, duration = " + totalDuration + ", coarse = " + coarseDuration);
    }
}
