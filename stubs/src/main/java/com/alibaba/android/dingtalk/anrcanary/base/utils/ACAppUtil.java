// Stand-in for the ANR canary SDK's app-state helper: the app is in the background when no process of it is
// in the foreground importance class. The system's ANR info is this process's "not responding" error
// state (process, tag, short and long message; empty when there is none).
package com.alibaba.android.dingtalk.anrcanary.base.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ACAppUtil {
    private ACAppUtil() {
    }

    public static boolean isAppBackgroundCompat() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static Map<String, Object> getANRSystemInfo() {
        Map<String, Object> out = new HashMap<>();
        Context context = ACUtils.getApplicationContext();
        if (context == null) {
            return out;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.ProcessErrorStateInfo> errors = am.getProcessesInErrorState();
        if (errors == null) {
            return out;
        }
        for (ActivityManager.ProcessErrorStateInfo info : errors) {
            if (info.pid == Process.myPid() && info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                out.put("processName", info.processName);
                out.put("tag", info.tag);
                out.put("shortMsg", info.shortMsg);
                out.put("longMsg", info.longMsg);
                break;
            }
        }
        return out;
    }
}
