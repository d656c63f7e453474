/*
 * Implements the async Queue by running each task to the end inside submitTask. add is the same
 * call, and cancel or remove have nothing queued to act on.
 */
package unnamed;

import android.nirvana.core.async.Queue;
import android.nirvana.core.async.Task;
import android.nirvana.core.async.TaskTicket;
import android.nirvana.core.async.contracts.Complete;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;

/**
 * The synchronous queue: a submitted task's job and callbacks all run at once on the submitting
 * thread, so nothing is left to cancel.
 */
public class GlobalQueue implements Queue {
    /**
     * Counts submitted tasks; the pool figures stay 0 because no threads are kept.
     */
    private long taskCount;

    @Override
    @SuppressWarnings("unchecked")
    public <T> TaskTicket submitTask(Task<T> task) {
        taskCount++;
        task.setRunning(true);
        try {
            Job<T> job = task.getJob();
            if (job != null) {
                task.setResult(job.doJob());
            }
            Success<T> success = task.getSuccess();
            if (success != null) {
                // An exception thrown by the success callback is caught too and reported through
                // the error callback.
                success.result(task.getResult());
            }
        } catch (Exception e) {
            task.setException(e);
            android.nirvana.core.async.contracts.Error error = task.getError();
            if (error != null) {
                error.error(e);
            }
        } finally {
            task.setRunning(false);
        }
        // Complete runs after either outcome, once the running flag is cleared, and before the
        // task is recycled.
        Complete complete = task.getComplete();
        if (complete != null) {
            complete.complete();
        }
        task.recycle();
        // The ticket's action does nothing, since the task has already finished.
        return () -> { };
    }

    @Override
    public <T> void add(Task<T> task) {
        submitTask(task);
    }

    @Override
    public <T> void cancelTask(Task<T> task) {
    }

    @Override
    public <T> void remove(Task<T> task) {
    }

    @Override
    public long activeCount() {
        return 0;
    }

    @Override
    public long largestPoolSize() {
        return 0;
    }

    @Override
    public long poolSize() {
        return 0;
    }

    @Override
    public long taskCount() {
        return taskCount;
    }
}
