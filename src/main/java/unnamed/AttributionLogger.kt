package unnamed

import android.util.Log

/** Attribution (install link -> home agent -> chat) event lines: a stage and its key=value details. */
object AttributionLogger {
    private const val TAG = "AccioWork-Attribution"

    /** A line that carries the attribution link's trace id, so one link's stages can be followed. */
    fun logWithLink(stage: String, traceId: String?, message: String) {
        Log.i(TAG, "$stage traceId=${traceId.orEmpty()} $message")
    }

    fun logEvent(stage: String, message: String) {
        Log.i(TAG, "$stage $message")
    }

    fun logFailure(stage: String, message: String) {
        Log.w(TAG, "$stage $message")
    }
}
