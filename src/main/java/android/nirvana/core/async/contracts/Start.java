package android.nirvana.core.async.contracts;

/**
 * Called on the submitting thread before the task is queued.
 */
public interface Start {

    void start();
}
