package com.alibaba.android.sourcingbase.framework.loader;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Process and ordering rules of the startup tasks. A task's process mode is a bit set of the
 * processes it runs in (the TaskConfig values below); custom process names match as well.
 */
public class TaskUtils {
    /** The main process. */
    public static final int PROCESS_MAIN = 1;
    /** The ":channel" process. */
    public static final int PROCESS_CHANNEL = 1 << 1;
    /** The ":safemode" process. */
    public static final int PROCESS_SAFEMODE = 1 << 2;
    /** Any other process of the app. */
    public static final int PROCESS_OTHER = 1 << 3;

    public static boolean isDebugMode() {
        return SourcingBase.getInstance().getRuntimeContext().isDebug();
    }

    /**
     * Lower execute priority values start first; equal values keep their order.
     */
    public static void sort(List<Task> tasks) {
        Collections.sort(tasks, new Comparator<Task>() {
            @Override
            public int compare(Task a, Task b) {
                return Integer.compare(a.getExecutePriority(), b.getExecutePriority());
            }
        });
    }

    /**
     * Thread priorities of pool threads may be changed on every supported platform level.
     */
    public static boolean isSupportSetPriority() {
        return true;
    }

    public static String getCurrProcessName(Context context) {
        return SourcingBase.getInstance().getRuntimeContext().getCurrentProcessName();
    }

    public static boolean isInMainProcess(Application application) {
        return SourcingBase.getInstance().getRuntimeContext().isMainProcess();
    }

    public static int getProcessFlag(String processName, String mainProcessName) {
        if (processName == null || processName.equals(mainProcessName)) {
            return PROCESS_MAIN;
        }
        if (processName.endsWith(":channel")) {
            return PROCESS_CHANNEL;
        }
        if (processName.endsWith(":safemode")) {
            return PROCESS_SAFEMODE;
        }
        return PROCESS_OTHER;
    }

    public static boolean isMatchProcess(Context context, int processMode, String[] customProcessNames) {
        RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
        String processName = runtimeContext.getCurrentProcessName();
        if (customProcessNames != null && processName != null) {
            for (String custom : customProcessNames) {
                if (processName.equals(custom)) {
                    return true;
                }
            }
        }
        return (processMode & getProcessFlag(processName, runtimeContext.getMainProcessName())) != 0;
    }

    /**
     * True when this process is at least visible to the user.
     */
    public static boolean isCurrentProcessForegroundCompat(Application application) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
}
