/*
 * Runs subclass work under a thread name built once with String.format, then restores the thread's
 * previous name.
 */
package unnamed;

/**
 * Runnable 名称定义, 内置线程名称替换.
 */
public abstract class NamedRunnable implements Runnable {
    public final String executorName;

    public NamedRunnable(String format, Object... args) {
        this.executorName = String.format(format, args);
    }

    @Override
    public final void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(executorName);

        try {
            doWork();
        } finally {
            // This runs in finally, so the thread gets its old name back even when doWork throws.
            Thread.currentThread().setName(oldName);
        }
    }

    public abstract void doWork();
}
