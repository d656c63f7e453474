/*
 * Names a ThreadPoolExecutor and overrides both newTaskFor hooks, which AbstractExecutorService
 * uses for submit, invokeAll and invokeAny, so those futures become OrderedFutureTask; execute()
 * queues the runnable as given, without the wrapper. The wrapper keeps the submitted task and
 * delegates comparison, equality and hashing to it.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool with a name. Submitted runnables are wrapped so a priority work queue can still
 * order them by the runnable's own order, and remove(runnable) still finds them.
 */
public class NamedThreadPoolExecutor extends ThreadPoolExecutor {
    private final String name;

    public NamedThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                   TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
                                   RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new OrderedFutureTask<>(runnable, value);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new OrderedFutureTask<>(callable);
    }

    static final class OrderedFutureTask<T> extends FutureTask<T> implements Comparable<OrderedFutureTask<T>> {
        private final Object source;

        OrderedFutureTask(Runnable runnable, T value) {
            super(runnable, value);
            source = runnable;
        }

        OrderedFutureTask(Callable<T> callable) {
            super(callable);
            source = callable;
        }

        @Override
        @SuppressWarnings("unchecked")
        public int compareTo(OrderedFutureTask<T> other) {
            // Compares only when the left source is Comparable and both sources have exactly the
            // same class; mixed classes, a non-comparable source or a null other source tie at 0.
            if (source instanceof Comparable && other.source != null && source.getClass() == other.source.getClass()) {
                return ((Comparable<Object>) source).compareTo(other.source);
            }
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            // Matches this future or anything its source equals, such as the runnable first
            // submitted, which a lookup by the plain task relies on.
            return this == o || (source != null && source.equals(o));
        }

        @Override
        public int hashCode() {
            // Hashes as the source does, so a hash lookup by the plain task reaches the same
            // bucket.
            return source != null ? source.hashCode() : 0;
        }
    }
}
