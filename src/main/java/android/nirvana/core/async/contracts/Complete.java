package android.nirvana.core.async.contracts;

/**
 * Called on the main thread after the success or error callback.
 */
public interface Complete {

    void complete();
}
