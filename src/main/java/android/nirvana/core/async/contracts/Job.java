package android.nirvana.core.async.contracts;

/**
 * The work of a task; runs on the queue's thread.
 */
public interface Job<T> {

    T doJob() throws Exception;
}
