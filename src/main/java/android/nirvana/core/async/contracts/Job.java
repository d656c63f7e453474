package android.nirvana.core.async.contracts;

import java.util.concurrent.Callable;

/**
 * The work of a task; runs on the queue's thread. A job is also a Callable.
 */
public interface Job<T> extends Callable<T> {

    T doJob() throws Exception;

    @Override
    default T call() throws Exception {
        return doJob();
    }
}
