package android.nirvana.core.async.contracts;

/**
 * Receives the exception the job threw, on the main thread.
 */
public interface Error {

    void error(Exception e);
}
