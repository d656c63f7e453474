package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Mirrors the Executors factory methods, but builds OptimizedThreadPoolExecutor and
 * AdjustableThreadPoolExecutor instances.
 */
public class ExecutorFactory {

    /**
     * Creates a thread pool that creates new threads as needed, but
     * will reuse previously constructed threads when they are
     * available, and uses the provided
     * ThreadFactory to create new threads when needed.
     * @param threadFactory {@link ThreadFactory} to generate threads.
     * @return the newly created thread pool
     */
    public static ExecutorService newCachedThreadPool(ThreadFactory threadFactory) {
        // With core 0 and a SynchronousQueue, each task goes to an idle thread or starts a new
        // one. Thread count has no cap, and idle threads exit after 60 s.
        return new OptimizedThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory);
    }

    public static ExecutorService newCachedThreadPool() {
        return new OptimizedThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    }

    /**
     * Creates a thread pool that reuses a fixed number of threads
     * operating off a shared unbounded queue, using the provided ThreadFactory to create new threads when needed.
     * @param threadFactory {@link ThreadFactory} to generate threads.
     * @return the newly created thread pool
     */
    public static ExecutorService newFixedThreadPool(int nThreads, ThreadFactory threadFactory) {
        // Core equals max and the queue is unbounded. At most nThreads threads run, and extra
        // tasks wait in the queue.
        return new OptimizedThreadPoolExecutor(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
    }

    public static ExecutorService newFixedThreadPool(int nThreads) {
        return new OptimizedThreadPoolExecutor(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Creates a single-threaded executor that can schedule commands to run after a given delay, or to execute periodically.
     * @param threadFactory {@link ThreadFactory} to generate threads.
     * @return the newly created scheduled executor
     */
    public static ScheduledExecutorService newSingleThreadScheduledExecutor(ThreadFactory threadFactory) {
        // A pool size of 1 makes delayed and periodic tasks run one after another on one thread.
        return new AdjustableThreadPoolExecutor(1, threadFactory);
    }

    public static ScheduledExecutorService newSingleThreadScheduledExecutor() {
        return new AdjustableThreadPoolExecutor(1);
    }

    /**
     * Creates a thread pool that can schedule commands to run after a given delay, or to execute periodically.
     * @param threadFactory {@link ThreadFactory} to generate threads.
     * @return the newly created scheduled executor
     *
     */
    public static ScheduledExecutorService newScheduledThreadPool(int corePoolSize, ThreadFactory threadFactory) {
        return new AdjustableThreadPoolExecutor(corePoolSize, threadFactory);
    }

    public static ScheduledExecutorService newScheduledThreadPool(int corePoolSize) {
        return new AdjustableThreadPoolExecutor(corePoolSize);
    }

    /**
     * Creates an Executor that uses a single worker thread operating off an unbounded queue.
     * @param threadFactory {@link ThreadFactory} to generate threads.
     * @return the newly created single-threaded Executor
     */
    public static ExecutorService newSingleThreadExecutor(ThreadFactory threadFactory) {
        // A single worker draining a FIFO queue runs tasks one at a time in submission order.
        return new OptimizedThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
    }

    public static ExecutorService newSingleThreadExecutor() {
        return new OptimizedThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

}
