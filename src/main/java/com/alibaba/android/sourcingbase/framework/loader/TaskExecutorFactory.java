/*
 * Lazily builds one shared fixed-size pool for off-main-thread startup tasks, sized from the CPU
 * count and letting idle threads die.
 */
package com.alibaba.android.sourcingbase.framework.loader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The thread pool that runs the startup tasks that are not on the main thread.
 */
public class TaskExecutorFactory {
    /**
     * Clamps the processor count to 2..4: 1 core gives 2, 3 gives 3, 8 gives 4.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors(), 4));

    private static volatile ExecutorService sDefaultExecutor;

    public static ExecutorService getDefaultExecutor() {
        // Double-checked locking on a volatile field creates the pool once even when several
        // threads ask at once.
        if (sDefaultExecutor == null) {
            synchronized (TaskExecutorFactory.class) {
                if (sDefaultExecutor == null) {
                    // Core and maximum sizes are equal and the queue is unbounded, so extra tasks
                    // wait in the queue instead of being rejected.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE,
                            30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                        private final AtomicInteger mCount = new AtomicInteger();

                        @Override
                        public Thread newThread(Runnable r) {
                            return new Thread(r, "StartupTask#" + mCount.incrementAndGet());
                        }
                    });
                    // Without this, core threads would never time out; with it, each thread named
                    // StartupTask#n ends after 30 idle seconds.
                    executor.allowCoreThreadTimeOut(true);
                    sDefaultExecutor = executor;
                }
            }
        }
        return sDefaultExecutor;
    }
}
