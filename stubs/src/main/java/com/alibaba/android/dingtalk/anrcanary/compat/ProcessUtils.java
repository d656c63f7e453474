// Stand-in for the ANR canary SDK's process helper: the current process name after the package
// ("main" for the main process, "push" for "pkg:push"), and whether this is the main process.
package com.alibaba.android.dingtalk.anrcanary.compat;

import android.app.Application;
import android.content.Context;

public final class ProcessUtils {
    private ProcessUtils() {
    }

    public static String getCurrentProcessSimpleName(Context context) {
        String name = Application.getProcessName();
        if (name == null && context != null) {
            name = context.getPackageName();
        }
        if (name == null) {
            return "main";
        }
        int i = name.indexOf(':');
        return i < 0 ? "main" : name.substring(i + 1);
    }

    public static boolean isMainProcess(Context context) {
        return "main".equals(getCurrentProcessSimpleName(context));
    }
}
