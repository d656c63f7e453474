/*
 * Runs trace work on two separate single-thread executors, one general and one for WV trace work.
 * Tasks on each executor run one at a time in submission order, and an idle thread exits after 30
 * seconds.
 */
package unnamed;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TraceExecutors {

    /**
     * One core and max thread with an unbounded deque: tasks are queued rather than rejected for
     * capacity, and they run serially.
     */
    public static ThreadPoolExecutor traceExecutor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(), new NamedThreadFactory("Full-Trace"));
    public static ThreadPoolExecutor wvTraceExecutor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(), new NamedThreadFactory("Full-Trace-WV"));

    static {
        // Lets the single core thread time out after 30 idle seconds; the next submit starts a
        // fresh thread.
        traceExecutor.allowCoreThreadTimeOut(true);
        wvTraceExecutor.allowCoreThreadTimeOut(true);
    }

    public static Future<?> submit(Runnable runnable) {
        return traceExecutor.submit(runnable);
    }

    public static Future<?> submitWv(Runnable runnable) {
        return wvTraceExecutor.submit(runnable);
    }

    public static class NamedThreadFactory implements ThreadFactory {
        public AtomicInteger counter;
        public String namePrefix;

        public NamedThreadFactory(String namePrefix) {
            this.counter = new AtomicInteger(0);
            this.namePrefix = namePrefix;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are numbered from 1, e.g. "Full-Trace1"; priority 5 is Thread.NORM_PRIORITY.
            Thread thread = new Thread(runnable, this.namePrefix + this.counter.incrementAndGet());
            thread.setPriority(5);
            return thread;
        }
    }
}
