// Stand-in for the diagnosis SDK: looks up why a process of this app ended in the system's
// process-exit records (Android 11+). A record of the asked pid answers the callback: an ANR one as
// foreground (1) or background (2) by the importance the process had, any other reason as "no ANR" (0);
// no record, no answer. An exit-record query lists this app's records newer than a time (ms), newest
// first, the ANR ones as ANRProcessExitInfo; init() keeps the process's name.
package com.alibaba.android.dingtalk.diagnosis;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import com.alibaba.android.dingtalk.diagnosis.base.ANRInfoCallback;
import com.alibaba.android.dingtalk.diagnosis.base.ANRProcessExitInfo;
import com.alibaba.android.dingtalk.diagnosis.base.ExitInfoListCallback;
import com.alibaba.android.dingtalk.diagnosis.base.ProcessExitInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Diagnosis {
    private static final Diagnosis INSTANCE = new Diagnosis();

    public static Diagnosis getInstance() {
        return INSTANCE;
    }

    public static boolean isSupport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    private static volatile String sProcessName;

    public static void init(Context context, String processName) {
        sProcessName = processName;
    }

    public void fetchExitInfoList(Context context, long sinceTime, ExitInfoListCallback callback) {
        if (!isSupport() || context == null || callback == null) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ProcessExitInfo> out = new ArrayList<>();
        for (final ApplicationExitInfo info : am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 0)) {
            if (info.getTimestamp() <= sinceTime) {
                continue;
            }
            if (info.getReason() == ApplicationExitInfo.REASON_ANR) {
                int type = info.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? 1 : 2;
                out.add(new ANRProcessExitInfo(info.getProcessName(), readTrace(info), type));
            } else {
                out.add(new ProcessExitInfo() {
                    @Override
                    public String getProcessName() {
                        return info.getProcessName();
                    }

                    @Override
                    public String toString() {
                        return String.valueOf(info);
                    }
                });
            }
        }
        callback.onFind(out);
    }

    public void queryANRInfo(Context context, int pid, long anrTime, ANRInfoCallback callback) {
        if (!isSupport() || context == null || callback == null) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ApplicationExitInfo> infos = am.getHistoricalProcessExitReasons(context.getPackageName(), pid, 0);
        for (ApplicationExitInfo info : infos) {
            if (info.getPid() != pid) {
                continue;
            }
            int type = 0;
            if (info.getReason() == ApplicationExitInfo.REASON_ANR) {
                type = info.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? 1 : 2;
            }
            callback.onFind(new ANRProcessExitInfo(info.getProcessName(), readTrace(info), type));
            return;
        }
    }

    private static String readTrace(ApplicationExitInfo info) {
        try (InputStream in = info.getTraceInputStream()) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
