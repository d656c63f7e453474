/*
 * Thin static wrappers over android.util.Log that pass the tag through unchanged. They turn the
 * message into text with String.valueOf, so a null message logs as "null" rather than reaching Log
 * as null.
 */
package unnamed;

import android.util.Log;

/**
 * Plain app log to the system log: tag and message, by level.
 */
public class AppLog {

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    /**
     * Logs at the same info level as info().
     */
    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
