package android.nirvana.core.async;

import android.nirvana.core.async.contracts.Job;

/**
 * TaskFactory under another name; create is forJob.
 */
public class AsyncTasks extends TaskFactory {

    public static <T> Task.Builder<T> create(Job<T> job) {
        return forJob(job);
    }
}
