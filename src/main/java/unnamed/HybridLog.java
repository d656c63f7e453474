package unnamed;

import android.util.Log;

/**
 * Log of the hybrid container: trace goes out at debug level (step-by-step detail), info at info.
 */
public class HybridLog {

    public static void trace(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
