/*
 * Finds the name of the current process and caches it in the static processName field.
 * getProcessName reads /proc/<pid>/cmdline first. It falls back to the ActivityManager list of
 * running processes only when that read yields nothing and AppContextHolder.application is set.
 * isMainProcess compares the resulting name with the application's package name.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.util.List;

public final class ProcessNameUtils {

    public static String processName;

    public static String getProcessName() {
        Application application = AppContextHolder.application;

        // The cache is refilled only while it is null or empty, so a lookup that finds nothing is
        // retried on the next call.
        if (TextUtils.isEmpty(processName)) {
            String name = readProcessNameFromCmdline();
            if (TextUtils.isEmpty(name) && application != null) {
                name = getProcessNameFromActivityManager(application);
            }

            processName = name;
        }

        return processName;
    }

    public static String getProcessNameFromActivityManager(Context context) {
        if (context == null) return null;

        // Once any name is cached, including an empty string, it is returned without querying the
        // system service.
        if (processName != null) {
            return processName;
        }

        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return null;

        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();

        if (runningAppProcesses == null) {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
            if (runningAppProcess == null) {
                continue;
            }

            // The first entry whose pid matches wins. When none matches, processName is still null
            // here, so null is returned.
            if (runningAppProcess.pid == pid) {
                processName = runningAppProcess.processName;
                break;
            }
        }

        return processName;
    }

    public static String readProcessNameFromCmdline() {
        // 通过/proc文件系统获取进程名
        String path = "/proc/" + android.os.Process.myPid() + "/cmdline";

        // A single read of at most 1024 bytes is made. A failed open or read leaves read at 0, so
        // the method returns null.
        byte[] buffer = new byte[1024];
        int read = 0;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(path);
            read = fileInputStream.read(buffer);
        } catch (Exception e) {
            // ignore
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        if (read > 0) {
            // trim strips characters up to and including space at both ends, which removes the NUL
            // terminator that cmdline entries end with.
            return new String(buffer, 0, read).trim();
        } else {
            return null;
        }
    }

    public static boolean isMainProcess() {
        if (null == AppContextHolder.application) {
            return false;
        }

        String processName = getProcessName();
        String packageName = AppContextHolder.application.getPackageName();

        // Returns true only for an exact match with the package name, so a process named
        // "package:suffix" is not treated as the main process.
        return !TextUtils.isEmpty(processName) && processName.equals(packageName);
    }
}
