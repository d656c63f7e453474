/*
 * The short names log, d, i and w only forward to debug, info and warn, so the level each writes
 * at is set in those methods. Only debug and verbose are gated by isDebug; info, warn and error
 * write on every call.
 */
package unnamed;

import android.util.Log;

/**
 * Tagged logging onto android.util.Log. Debug output is written only when the "AliSourcing" tag is
 * loggable at DEBUG level, which isDebug reports.
 */
public class Logger {

    private static final String DEBUG_TAG = "AliSourcing";

    /**
     * Read on every call rather than cached, so each debug or verbose line asks the log system
     * again.
     */
    public static boolean isDebug() {
        return Log.isLoggable(DEBUG_TAG, Log.DEBUG);
    }

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void debug(String tag, String message) {
        if (isDebug()) {
            // String.valueOf passes a null message on as the text "null".
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void verbose(String tag, String message) {
        if (isDebug()) {
            Log.v(tag, String.valueOf(message));
        }
    }

    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
