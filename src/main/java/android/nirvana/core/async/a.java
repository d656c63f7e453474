package android.nirvana.core.async;

import android.app.Activity;
import android.nirvana.core.async.contracts.Error;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;

/**
 * The task factory (TaskFactory/Async) under its short name, with the short names of the
 * builder steps its callers chain: f(job) starts a detached task, b(activity, job) one bound
 * to an activity, x(...) sets the success
 * callback, d(...) the error callback, i() submits it on the network queue. The letters
 * follow the alphabetical order of the builder's names (error=d, fire=f, fireNetworkAsync=i,
 * success=x).
 */
public final class a {
    private a() {
    }

    public static <T> Chain<T> f(Job<T> job) {
        return new Chain<>(TaskFactory.forJob(job));
    }

    /** A task bound to the activity: its callbacks are dropped once the activity is gone. */
    public static <T> Chain<T> b(Activity activity, Job<T> job) {
        return new Chain<>(TaskFactory.forActivityJob(activity, job));
    }

    public static final class Chain<T> {
        private final Task.Builder<T> builder;

        Chain(Task.Builder<T> builder) {
            this.builder = builder;
        }

        public Chain<T> x(Success<T> callback) {
            builder.success(callback);
            return this;
        }

        public Chain<T> d(Error callback) {
            builder.error(callback);
            return this;
        }

        /** Starts the task on the given queue. */
        public Task<T> f(Queue queue) {
            return builder.execute(queue);
        }

        /** Starts the task on the default queue (the builder's fireAsync; execute, fire and start do the same). */
        public Task<T> g() {
            return builder.fireAsync();
        }

        public Task<T> i() {
            return builder.fireNetworkAsync();
        }
    }
}
