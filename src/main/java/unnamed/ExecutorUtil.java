/*
 * Runs download work on DownloadGlobals.threadExecutor when one is set, and otherwise falls back
 * to plain Java threads: a new background-priority Thread for immediate tasks, a new Timer for
 * delayed ones.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Process;

import java.util.Timer;
import java.util.TimerTask;

public class ExecutorUtil {
    @TargetApi(3)
    public static void executeTask(final Runnable task, boolean isShortTask) {
        if (DownloadGlobals.threadExecutor != null) {
            DownloadGlobals.threadExecutor.execute(task, isShortTask);
        } else {
            // Without an executor isShortTask is ignored and every call starts its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    task.run();
                }
            }).start();
        }
    }

    public static void executeDelayed(final Runnable task, long delayMills) {
        if (DownloadGlobals.threadExecutor != null) {
            DownloadGlobals.threadExecutor.postDelayed(task, delayMills);
        } else {
            // Each delayed call creates a new Timer, and so a new thread, named download-sdk.
            new Timer("download-sdk").schedule(new TimerTask() {
                @Override
                public void run() {
                    task.run();
                }
            }, delayMills);
        }
    }
}
