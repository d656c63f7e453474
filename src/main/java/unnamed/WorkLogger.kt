package unnamed

import android.util.Log

/** Work module event lines: an event name and its key=value details, to the Android log. */
object WorkLogger {
    private const val TAG = "AccioWork"

    fun info(event: String, message: String) {
        Log.i(TAG, "$event $message")
    }

    fun warn(event: String, message: String) {
        Log.w(TAG, "$event $message")
    }
}
