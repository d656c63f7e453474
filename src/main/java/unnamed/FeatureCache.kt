/*
 * Builds one space-separated key=value line describing a feature cache event and writes it to the
 * Android log under LOG_TAG. Optional fields are appended only when non-null, and passing an error
 * raises the level from debug to warning.
 */
package unnamed

import android.util.Log
import com.galnetra.work.feature.FeatureSource

object FeatureCache {

    const val LOG_TAG = "AccioWork-FeatureCache"

    fun logEvent(
        event: String,
        key: FeatureCacheKey,
        source: FeatureSource? = null,
        itemCount: Int? = null,
        payloadBytes: Long? = null,
        durationMs: Long? = null,
        error: Throwable? = null,
    ) {
        val line =
            buildString {
                append("event=").append(event)
                append(" feature=").append(key.feature)
                append(" linkType=").append(key.linkType)
                // At most the first 12 characters of the scope key are written.
                append(" scope=").append(key.scopeKey.take(12))
                source?.let { append(" source=").append(it) }
                itemCount?.let { append(" itemCount=").append(it) }
                payloadBytes?.let { append(" payloadBytes=").append(it) }
                durationMs?.let { append(" durationMs=").append(it) }
                // Only the error's class name is logged, not its message or stack trace.
                error?.let { append(" error=").append(it::class.java.simpleName) }
            }
        // Any failure thrown by Log is caught and dropped here, so logging never reaches the
        // caller as an exception.
        runCatching {
            if (error == null) {
                Log.d(LOG_TAG, line)
            } else {
                Log.w(LOG_TAG, line)
            }
        }
    }
}
