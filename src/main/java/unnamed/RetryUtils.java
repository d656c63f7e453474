/*
 * Calls a function repeatedly, and the retry strategy either turns each result into the next input
 * or returns null to accept it.
 */
package unnamed;

import com.google.android.datatransport.runtime.retries.Function;
import com.google.android.datatransport.runtime.retries.RetryStrategy;

public final class RetryUtils {
    public static <TInput, TResult, TException extends Throwable> TResult retryUntilAccepted(int retriesLeft, TInput input, Function<TInput, TResult, TException> function, RetryStrategy<TInput, TResult> retryStrategy) throws TException {
        TResult result;
        // With retriesLeft below 1, the function runs once and the strategy is never consulted.
        if (retriesLeft < 1) {
            return function.apply(input);
        }
        // For example, retriesLeft 2 allows at most two calls, and the second result is returned
        // even if a retry is still requested.
        do {
            result = function.apply(input);
            input = retryStrategy.shouldRetry(input, result);
            if (input == null) {
                return result;
            }
            retriesLeft--;
        } while (retriesLeft >= 1);
        return result;
    }
}
