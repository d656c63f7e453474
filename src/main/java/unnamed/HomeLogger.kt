package unnamed

import android.util.Log

/** Work home event lines: an event name and its key=value details. */
object HomeLogger {
    private const val TAG = "AccioWork-Home"

    fun info(event: String, message: String) {
        Log.i(TAG, "$event $message")
    }

    /** An info line about one install (attribution) id. */
    fun infoFor(event: String, installId: String?, message: String) {
        Log.i(TAG, "$event installId=${installId.orEmpty()} $message")
    }

    fun warn(event: String, message: String) {
        Log.w(TAG, "$event $message")
    }
}
