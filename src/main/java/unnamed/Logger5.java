package unnamed;

import android.util.Log;

/**
 * The app's logger: tagged messages at the usual levels, exceptions with their stack trace.
 */
public class Logger5 {

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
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

    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, String.valueOf(msg), throwable);
    }

    public static void exception(String tag, String msg, Throwable throwable) {
        Log.e(tag, String.valueOf(msg), throwable);
    }

    public static void logW(String tag, String msg) {
        warn(tag, msg);
    }

    /** A step of a flow worth keeping in the log (info level). */
    public static void logS(String tag, String msg) {
        info(tag, msg);
    }

    public static void logE(String tag, String msg, Throwable throwable) {
        error(tag, msg, throwable);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void log(Class<?> tag, String msg) {
        log(tag.getSimpleName(), msg);
    }

    /**
     * Whether debug lines are wanted: the "AliSourcing" log tag is enabled for debug.
     */
    public static boolean isDebug() {
        return android.util.Log.isLoggable("AliSourcing", android.util.Log.DEBUG);
    }

    public static boolean isLoggable() {
        return isDebug();
    }

    public static boolean isLogEnabled() {
        return isDebug();
    }
}
