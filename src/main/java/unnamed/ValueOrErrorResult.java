/*
 * Holds the outcome of a computation as either a value or an error. Success is judged by a
 * non-null value and failure by a non-null error.
 */
package unnamed;

import java.util.concurrent.Callable;

import javax.annotation.Nullable;

/**
 * 保存一个值或一个错误的结果.
 */
public class ValueOrErrorResult<T, E extends Throwable> {

    @Nullable public final T value;
    @Nullable public final E error;

    public ValueOrErrorResult(@Nullable T value, @Nullable  E error) {
        this.value = value;
        this.error = error;
    }

    /**
     * Returns the value when present, otherwise throws the stored error.
     */
    public T getOrThrow() throws E {
        if (value == null) {
            throw error;
        }
        return value;
    }

    public boolean isSuccess() {
        return value != null;
    }

    public boolean isFailure() {
        return error != null;
    }

    /**
     * @param callable 提供结果的调用, 抛出的异常会作为错误保存.
     */
    public static <T> ValueOrErrorResult<T, Exception> fromCallable(Callable<T> callable) {
        // Only Exception subclasses are captured; an Error thrown by the call propagates out.
        try {
            T t = callable.call();
            return success(t);
        } catch (Exception e) {
            return failure(e);
        }
    }

    public static <T, E extends Throwable> ValueOrErrorResult<T, E> success(T value) {
        return new ValueOrErrorResult<>(value, null);
    }

    public static <T, E extends Throwable> ValueOrErrorResult<T, E> failure(E error) {
        return new ValueOrErrorResult<>(null, error);
    }

}
