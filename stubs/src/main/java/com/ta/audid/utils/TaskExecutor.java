// Stand-in for the UTDID SDK's task executor: one background thread that runs delayed tasks.
package com.ta.audid.utils;

import android.os.Handler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private static final TaskExecutor sInstance = new TaskExecutor();

    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ta-task-executor");
        thread.setDaemon(true);
        return thread;
    });

    public static TaskExecutor getInstance() {
        return sInstance;
    }

    /**
     * Runs the task after delayMs on the executor's thread (the handler is not used).
     */
    public ScheduledFuture<?> schedule(Handler handler, Runnable task, long delayMs) {
        return mExecutor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    private TaskExecutor() {
    }
}
