package android.alibaba.support.retry;

/**
 * Tries one stored piece of work again; true when it went through, so the retry can be dropped.
 */
public interface IRetryValidator<T> {

    boolean validateRetry(T data) throws Exception;
}
