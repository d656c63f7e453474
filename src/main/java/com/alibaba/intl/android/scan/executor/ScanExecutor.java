/*
 * Holds one static single-thread pool that open creates and close shuts down; execute runs a
 * command on it only while it is open.
 */
package com.alibaba.intl.android.scan.executor;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ScanExecutor {

    public static final String TAG = "ScanExecutor";
    private static ThreadPoolExecutor executor;

    public static void close() {
        if (executor != null && !executor.isShutdown()) {
            try {
                executor.shutdownNow();
                executor = null;
            }catch (Exception e){

            }
        }
    }

    public static void execute(Runnable command) {
        if (executor != null) {
            executor.execute(command);
        } else {
            // With no open pool the command is not run and nothing reaches the caller.
            new Throwable();
        }
    }

    public static boolean isEmpty() {
        // False when no pool is open; otherwise true when no thread is running a task, with queued
        // tasks not counted.
        return executor != null && executor.getActiveCount() == 0;
    }

    public static void open() {
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    }

}
