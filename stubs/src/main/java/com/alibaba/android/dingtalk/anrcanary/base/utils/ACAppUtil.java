// Stand-in for the ANR canary SDK's app-state helper: the app is in the background when no process of it is
// in the foreground importance class.
package com.alibaba.android.dingtalk.anrcanary.base.utils;

import android.app.ActivityManager;
import android.content.Context;

public final class ACAppUtil {
    private ACAppUtil() {
    }

    public static boolean isAppBackgroundCompat() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
