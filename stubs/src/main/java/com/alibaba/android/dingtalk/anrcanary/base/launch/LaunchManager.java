// Stand-in for the ANR canary SDK's launch tracking: remembers when the launch started (uptime).
package com.alibaba.android.dingtalk.anrcanary.base.launch;

import android.os.SystemClock;

public final class LaunchManager {
    private static volatile long sLaunchStartTime;

    private LaunchManager() {
    }

    public static void onLaunchStart() {
        sLaunchStartTime = SystemClock.uptimeMillis();
    }
}
