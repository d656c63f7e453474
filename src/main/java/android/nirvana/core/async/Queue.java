package android.nirvana.core.async;

/**
 * Where tasks run: it takes a task, runs its job and delivers its callbacks.
 */
public interface Queue {

    <T> TaskTicket submitTask(Task<T> task);

    @Deprecated
    <T> void add(Task<T> task);

    /**
     * Drops the task if it has not run yet, and any callbacks not yet delivered.
     */
    <T> void cancelTask(Task<T> task);

    <T> void remove(Task<T> task);

    long activeCount();

    long largestPoolSize();

    long poolSize();

    long taskCount();
}
