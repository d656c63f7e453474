package unnamed;

import java.util.concurrent.Executor;

/**
 * Decorates an {@link Executor} to safely execute submitted tasks.
 * <p>
 * If the task submitted to {@link #execute} throws an exception, it will be logged, and the thread
 * will survive.
 */
public class ExceptionSafeExecutor implements Executor {
    private static final String TAG = "Executor";

    public final Executor delegate;

    public ExceptionSafeExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable task) {
        delegate.execute(new SafeRunnable(task));
    }

    /**
     * Wraps one task so that its failure is contained.
     */
    public static class SafeRunnable implements Runnable {
        public final Runnable task;

        public SafeRunnable(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (Exception exception) {
                TagLogger.traceError(TAG, "Background execution failure.", exception);
            }
        }
    }
}
