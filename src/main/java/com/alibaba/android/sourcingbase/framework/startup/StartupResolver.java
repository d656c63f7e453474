package com.alibaba.android.sourcingbase.framework.startup;

import android.app.ActivityManager;

/**
 * Works out the StartupContext. Whether the process was started for an activity is read once, at
 * the first call (early in the process, when the importance still tells it).
 */
public class StartupResolver {
    private static Boolean sFromActivity;

    public static synchronized StartupContext resolveStartupContext() {
        if (sFromActivity == null) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            sFromActivity = info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        }
        return new StartupContext(StartupRecord.getLauncherSysType(), sFromActivity);
    }
}
