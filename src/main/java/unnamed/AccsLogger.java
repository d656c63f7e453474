/*
 * Writes the push wrapper's lines to the Android log under one tag. Debug mode is read again from
 * the sourcing runtime context on every call, and the three is-enabled checks all return that same
 * answer. debug() writes only in debug mode. log() and error() always write, so callers such as
 * AccsBindCallback check isDebugEnabled() before calling log().
 */
package unnamed;

import android.util.Log;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.RuntimeContext;

/**
 * Log of the ACCS and Agoo push wrapper, written to the Android log. Debug lines are written in
 * debug builds only.
 */
public class AccsLogger {

    private static final String TAG = "AccsLogger";

    public static boolean isDebug() {
        RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
        // If the runtime context is not set yet, the answer is non-debug.
        return runtimeContext != null && runtimeContext.isDebug();
    }

    public static boolean isDebugEnabled() {
        return isDebug();
    }

    public static boolean isEnabled() {
        return isDebug();
    }

    public static boolean isLogEnabled() {
        return isDebug();
    }

    public static void debug(String message) {
        debug(TAG, message);
    }

    public static void debug(String tag, String message) {
        if (isDebug()) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void log(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        Log.i(TAG, sb.toString());
    }

    public static void error(Throwable e, String message) {
        Log.e(TAG, String.valueOf(message), e);
    }
}
