/*
 * Replaces the executor in MtopJSBridge.g with a single-thread scheduled executor whose threads
 * carry numbered names. TracingScheduledExecutor sends schedule and the two Runnable submit calls
 * through trace, which does nothing.
 */
package unnamed;

import com.taobao.tao.remotebusiness.js.MtopJSBridge;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class JsBridgeExecutors {

    public static final boolean DEBUG = false;

    public static void installThreadFactory() {
        ThreadFactory factory = new ThreadFactory() {
            // The counter belongs to this factory, so threads are named "MtopJSBridge#0",
            // "MtopJSBridge#1" and so on.
            public AtomicInteger counter = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                final String name = "MtopJSBridge#" + counter.getAndIncrement();
                return new Thread(r, name);
            }
        };
        // One core thread runs tasks one at a time, and each call installs a new executor in the
        // field.
        MtopJSBridge.g = new TracingScheduledExecutor(1, factory);
    }

    public static class TracingScheduledExecutor extends ScheduledThreadPoolExecutor {

        public TracingScheduledExecutor(int corePoolSize, ThreadFactory threadFactory) {
            super(corePoolSize, threadFactory);
        }

        // No-op tracing hook
        public final void trace(String msg) {
        }

        /**
         * execute and submit with a Callable are not overridden, so they bypass trace.
         */
        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            trace("schedule");
            return super.schedule(command, delay, unit);
        }

        @Override
        public Future<?> submit(Runnable task) {
            trace("submit");
            return super.submit(task);
        }

        @Override
        public <T> Future<T> submit(Runnable task, T result) {
            trace("submit2");
            return super.submit(task, result);
        }
    }
}
