package unnamed;

import android.util.Log;

/**
 * Log of the web container and its plugins, written to the system log. j and log are the
 * plain info-level forms used by the ZCache workers and the payment plugins.
 */
public class Logger4 {

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void j(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logThrowable(Throwable throwable) {
        Log.e("AliSourcing", String.valueOf(throwable), throwable);
    }

    /**
     * Whether debug lines are wanted: the "AliSourcing" log tag is enabled for debug.
     */
    public static boolean isLoggable() {
        return Log.isLoggable("AliSourcing", Log.DEBUG);
    }
}
