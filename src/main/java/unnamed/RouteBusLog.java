/*
 * Writes route bus messages to Logcat under the single tag "RouteBus" at info, debug, error and
 * warning levels. logRouteFound first reports the match to the request's real-time log.
 */
package unnamed;

import android.util.Log;

/**
 * Log of the route bus.
 */
public class RouteBusLog {
    private static final String TAG = "RouteBus";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logError(Throwable e) {
        // String.valueOf turns a null message into the text "null".
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logException(Throwable e) {
        Log.w(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logRouteFound(RouteRequest request, Class targetClass) {
        request.onRouteFindRealTimeLog(targetClass);
        Log.d(TAG, request.getSchema() + " -> " + (targetClass != null ? targetClass.getName() : "null"));
    }
}
