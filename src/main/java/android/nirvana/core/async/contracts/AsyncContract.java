package android.nirvana.core.async.contracts;

/**
 * Job, success and error in one object; start and complete are optional.
 */
public interface AsyncContract<T> extends Job<T>, Success<T>, Error, Complete, Start {

    @Override
    default void complete() {
    }

    @Override
    default void start() {
    }
}
