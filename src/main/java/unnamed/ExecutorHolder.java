/*
 * Supplies three thread pools (network, database and default), a task queue built on each, and a
 * global queue. Each built-in pool lives in its own nested holder, so it is created only when that
 * holder is first used. Setters install replacement executors at runtime, and the getters prefer a
 * replacement over the built-in pool. Each setter also builds a matching TaskQueueImpl, so the
 * executor getter and the queue getter of a category always refer to the same pool.
 */
package unnamed;

import android.nirvana.core.async.Queue;
import android.nirvana.core.async.internal.BoundedPriorityQueue;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorHolder {

    public static class NetworkExecutors {
        public static final int CORE_POOL_SIZE = 6;
        public static final int MAX_POOL_SIZE = 64;
        /**
         * Per ThreadPoolExecutor rules, threads above the core count start only when offering to
         * this queue fails.
         */
        public static final BlockingQueue<Runnable> workQueue = new BoundedPriorityQueue<>(20);
        /**
         * When the pool cannot take a task, this policy drops whatever the queue's poll() returns
         * and then retries the new task.
         */
        public static final RejectedExecutionHandler rejectHandler =  new ThreadPoolExecutor.DiscardOldestPolicy();
        public static final ThreadFactory threadFactory = new ThreadFactory() {
            // The counter belongs to this factory alone, so thread names run NetworkQueue#0, #1
            // and so on, and never reset.
            public AtomicInteger counter = new AtomicInteger();
            @Override
            public Thread newThread(Runnable r) {
                String name = "NetworkQueue#" + counter.getAndIncrement();
                return new Thread(r,  name);
            }
        };
        /**
         * The one-second keep-alive lets threads above the core count exit quickly once they are
         * idle.
         */
        public static final ThreadPoolExecutor executor = new NamedThreadPoolExecutor("NetworkExecutor", CORE_POOL_SIZE,MAX_POOL_SIZE, 1L,
                TimeUnit.SECONDS, workQueue, threadFactory,rejectHandler);

        public static final TaskQueueImpl queue = new TaskQueueImpl(executor);
        public static ThreadPoolExecutor getExecutor(){
            return executor;
        }
    }

    public static class DatabaseExecutors {
        public static final int CORE_POOL_SIZE = 2;
        public static final int MAX_POOL_SIZE = 8;
        public static final BlockingQueue<Runnable> workQueue = new BoundedPriorityQueue<>(20);
        public static final RejectedExecutionHandler rejectHandler =  new ThreadPoolExecutor.DiscardOldestPolicy();

        public static final ThreadFactory threadFactory =  new ThreadFactory() {
            public AtomicInteger counter = new AtomicInteger();
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "DatabaseQueue#" + counter.getAndIncrement()){
                    @Override
                    public void run() {
                        try {
                            // Lowers each worker to Android background priority before it runs any
                            // task. If that fails, the thread keeps the priority it inherited;
                            // network threads skip this step.
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        } catch (Exception e) {
                            // ignore
                        }
                        super.run();
                    }
                };
            }
        };
        /**
         * Same queue and rejection rules as the network pool, but with at most 8 threads.
         */
        public static final ThreadPoolExecutor executor = new NamedThreadPoolExecutor("DatabaseExecutor", CORE_POOL_SIZE, MAX_POOL_SIZE, 1L,
                TimeUnit.SECONDS, workQueue, threadFactory, rejectHandler);
        public static final TaskQueueImpl queue = new TaskQueueImpl(executor);

        public static ThreadPoolExecutor getExecutor(){
            return executor;
        }
    }

  public static class DefaultExecutors{
        public static final int CORE_POOL_SIZE = 4;
        public static final int MAX_POOL_SIZE = 64;

         public static final BlockingQueue<Runnable> workQueue = new BoundedPriorityQueue<>(20);
         public static final RejectedExecutionHandler rejectHandler =  new ThreadPoolExecutor.DiscardOldestPolicy();
         public static final ThreadFactory threadFactory =  new ThreadFactory() {
            public AtomicInteger counter = new AtomicInteger();
            @Override
            public Thread newThread(@NonNull Runnable r) {
                return new Thread(r, "DefaultQueue#" + counter.getAndIncrement()){
                    @Override
                    public void run() {
                        try {
                            // Same background-priority step as the database threads.
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        } catch (Exception e) {
                            // ignore
                        }
                        super.run();
                    }
                };
            }
        };
         public static final ThreadPoolExecutor executor = new NamedThreadPoolExecutor("DefaultExecutor", CORE_POOL_SIZE, MAX_POOL_SIZE, 1L,
                TimeUnit.SECONDS, workQueue, threadFactory, rejectHandler);

        public static final TaskQueueImpl queue = new TaskQueueImpl(executor);

        public static ThreadPoolExecutor getExecutor(){
            return executor;
        }
    }

    public static class GlobalQueueHolder{
        /**
         * Created when the holder class is first loaded, through getGlobalQueue.
         */
        public static final GlobalQueue queue = new GlobalQueue();
        public static GlobalQueue getQueue(){
            return queue;
        }
    }

    /**
     * Null until a setter runs; until then the getters fall back to the built-in holder pools,
     * creating them on first use.
     */
    public static ThreadPoolExecutor databaseExecutor;
    public static ThreadPoolExecutor networkExecutor;
    public static ThreadPoolExecutor defaultExecutor;
    public static Queue databaseQueue;
    public static Queue networkQueue;
    public static Queue defaultQueue;

    public static Queue getGlobalQueue(){
        return GlobalQueueHolder.getQueue();
    }

    public static Executor getDatabaseExecutor(){
        // Falling back touches DatabaseExecutors, which creates its pool and queue at that moment.
        return databaseExecutor != null ? databaseExecutor : DatabaseExecutors.getExecutor();
    }

    public static Executor getNetworkExecutor(){
        return  networkExecutor != null ? networkExecutor: NetworkExecutors.getExecutor();
    }

    public static Executor getDefaultExecutor(){
        return defaultExecutor != null ? defaultExecutor : DefaultExecutors.getExecutor();
    }

    public static Queue getDatabaseQueue(){
        // Returns the queue built by the setter, so it always wraps the same executor that
        // getDatabaseExecutor returns.
        return databaseQueue != null ? databaseQueue : DatabaseExecutors.queue;
    }

    public static Queue getNetworkQueue(){
        return networkQueue != null ? networkQueue : NetworkExecutors.queue;
    }

    public static Queue getDefaultQueue(){
        return defaultQueue != null ? defaultQueue : DefaultExecutors.queue;
    }

    public static void setDatabaseExecutor(ThreadPoolExecutor executor){
        // A null argument is ignored and leaves the previous choice in place; a built-in pool that
        // was already created keeps running.
        if(executor == null) {
            return;
        }
        databaseExecutor = executor;
        databaseQueue = new TaskQueueImpl(executor);

    }

    public static void setNetworkExecutor(ThreadPoolExecutor executor){
        if(executor == null) {
            return;
        }
        networkExecutor = executor;
        networkQueue = new TaskQueueImpl(executor);
    }

    public static void setDefaultExecutor(ThreadPoolExecutor executor){
        if(executor == null) {
            return;
        }
        defaultExecutor = executor;
        defaultQueue = new TaskQueueImpl(executor);
    }
}
