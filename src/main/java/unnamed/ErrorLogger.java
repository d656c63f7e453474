package unnamed;

import android.util.Log;

/**
 * Writes errors that the expression functions swallow to the log, so they stay visible.
 */
public final class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    public static void log(Throwable th) {
        Log.e(TAG, "expression error", th);
    }

    public static void logError(Throwable th) {
        log(th);
    }
}
