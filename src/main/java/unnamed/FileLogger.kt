package unnamed

import android.util.Log

/** Local diagnostic log lines for the work home: an event and its key=value details. */
object FileLogger {
    private const val TAG = "AccioWork-Local"

    fun log(event: String, message: String) {
        Log.i(TAG, "$event $message")
    }
}
