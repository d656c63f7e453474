/*
 * Wraps android.util.Log behind one static flag that gates info output.
 */
package unnamed;

import android.util.Log;

/**
 * The application's log: info only in debug, warnings and errors always.
 */
public class AppLogger {

    /**
     * Volatile so that a setDebug call on one thread reaches info calls on other threads. It is
     * false until setDebug is called, so info logged before then is dropped.
     */
    private static volatile boolean sDebug = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void info(String tag, String msg) {
        if (sDebug) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
