/*
 * Global debug switch and listener for Task; configure sets both, and Task reads them to decide
 * whether to collect debugInfo and to whom it hands that info when finished.
 */
package android.nirvana.core.async;

import java.util.Map;

public class TaskDebug {

    public interface TaskDebugListener {
        void onTaskDebugFinished(String entry, Map<String, String> debugInfo);
    }

    public static boolean enabled = false;

    public static TaskDebugListener listener;

    public static void configure(boolean enable, TaskDebugListener listener) {
        TaskDebug.enabled = enable;
        TaskDebug.listener = listener;
    }

    public static boolean isEnabled() {
        return TaskDebug.enabled;
    }

    public static void logError(String msg, Throwable throwable) {
    }
}
