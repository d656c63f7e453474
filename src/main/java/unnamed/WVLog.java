package unnamed;

import android.util.Log;

/**
 * Log of the web container. Debug output (d, debug, log) is only written while the tag is loggable
 * at debug level; info, warnings and errors always are.
 */
public class WVLog {

    private static final String TAG = "WVLog";

    public static boolean isLogEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean isDebugEnabled() {
        return isLogEnabled();
    }

    public static void d(String tag, String msg) {
        if (isLogEnabled()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
