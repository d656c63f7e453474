/*
 * Static shortcuts that forward to Task.Builder's factories and return the builder unsubmitted, so
 * the caller still sets callbacks and calls a submit method. The Activity and Fragment forms bind
 * the task to that page through a ContextWatcher when the page is non-null. forJob,
 * forBackgroundJob and forContract build detached tasks.
 */
package android.nirvana.core.async;

import android.app.Activity;
import android.app.Fragment;
import android.nirvana.core.async.contracts.AsyncContract;
import android.nirvana.core.async.contracts.Job;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Callable;

/**
 * 方便task创建的factory
 */
public class TaskFactory {

    public static <T> Task.Builder<T> forActivityJob(Activity activity, Job<T> job) {
        return Task.Builder.forActivityJob(activity, job);
    }

    public static <T> Task.Builder<T> forSupportFragmentJob(androidx.fragment.app.Fragment fragment, Job<T> job) {
        return Task.Builder.forSupportFragmentJob(fragment, job);
    }

    public static <T> Task.Builder<T> forFragmentActivityJob(FragmentActivity activity, Job<T> job) {
        return Task.Builder.forFragmentActivityJob(activity, job);
    }

    public static <T> Task.Builder<T> forFragmentJob(Fragment fragment, Job<T> job) {
        return Task.Builder.forFragmentJob(fragment, job);
    }

    /** A job with no page to outlive it, run in the background. */
    public static <T> Task.Builder<T> forBackgroundJob(Job<T> job) {
        // Returns exactly what forJob does; no watcher is set, so the task is detached.
        return forJob(job);
    }

    public static <T> Task.Builder<T> forJob(Job<T> job) {
        return Task.Builder.forJob(job);
    }

    /**
     * Wraps the Callable in a Job through a method reference, so the value returned by call
     * becomes the job's result.
     */
    public static <T> Task.Builder<T> forJob(Callable<T> callable) {
        return Task.Builder.forJob(callable::call);
    }

    /**
     * The contract serves as the job and as the success and error callbacks.
     */
    public static <T> Task.Builder<T> forActivity(Activity activity, AsyncContract<T> contract) {
        return Task.Builder.forActivity(activity, contract);
    }

    public static <T> Task.Builder<T> forSupportFragment(androidx.fragment.app.Fragment fragment, AsyncContract<T> contract) {
        return Task.Builder.forSupportFragment(fragment, contract);
    }

    public static <T> Task.Builder<T> forFragmentActivity(FragmentActivity activity, AsyncContract<T> contract) {
        return Task.Builder.forFragmentActivity(activity, contract);
    }

    public static <T> Task.Builder<T> forFragment(Fragment fragment, AsyncContract<T> contract) {
        return Task.Builder.forFragment(fragment, contract);
    }

    public static <T> Task.Builder<T> forContract(AsyncContract<T> contract) {
        return Task.Builder.forContract(contract);
    }

}
