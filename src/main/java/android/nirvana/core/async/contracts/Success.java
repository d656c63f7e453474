package android.nirvana.core.async.contracts;

/**
 * Receives the job's result on the main thread.
 */
public interface Success<T> {

    void result(T result);
}
