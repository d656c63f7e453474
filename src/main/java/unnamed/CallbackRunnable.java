/*
 * Runs a request on the calling thread and delivers its outcome to a callback through a separate
 * executor. Subclasses supply performRequest. run wraps it and posts either success or failure to
 * callbackExecutor, so the callback never runs on the request thread. A RetrofitError first passes
 * through the error handler before failure is posted. Any other exception thrown by performRequest
 * escapes run, and no callback fires.
 */
package unnamed;

import java.util.concurrent.Executor;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RetrofitError;

public abstract class CallbackRunnable<T> implements Runnable {

    public static Callback getCallback(CallbackRunnable i) {
        return i.callback;
    }

    public final Callback<T> callback;

    public final Executor callbackExecutor;

    public final ErrorHandler errorHandler;


    public CallbackRunnable(Callback<T> callback, Executor callbackExecutor, ErrorHandler errorHandler) {
        this.callback = callback;
        this.callbackExecutor = callbackExecutor;
        this.errorHandler = errorHandler;
    }


    @Override
    public final void run() {
        try {
            final Response2 response = performRequest();
            callbackExecutor.execute(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    getCallback(CallbackRunnable.this).success(response.responseBody, response.response);
                }
            });
        } catch (final RetrofitError e) {
            Throwable cause = errorHandler.handleError(e);
            // If the handler returns a different throwable, it is wrapped as an unexpected error
            // that keeps the original URL. If it returns e itself, the original error is passed on
            // unchanged.
            final RetrofitError error = cause != e ? RetrofitError.unexpectedError(e.getUrl(), cause) : e;
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    getCallback(CallbackRunnable.this).failure(error);
                }
            });
        }
    }

    public abstract Response2 performRequest();
}
