package unnamed;

import android.util.Log;

/** Debug lines of the template expression functions. */
public final class DebugLog {
    private static final String TAG = "DinamicExpression";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
