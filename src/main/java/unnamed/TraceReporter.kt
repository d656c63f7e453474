package unnamed

import android.util.Log

/** Reports the stage a traced chat request failed at. */
object TraceReporter {
    private const val TAG = "AccioWork-Trace"

    fun reportStage(traceId: String, code: String, stage: String) {
        Log.w(TAG, "trace=$traceId stage=$stage code=$code")
    }
}
