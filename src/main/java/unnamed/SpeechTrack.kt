package unnamed

import android.alibaba.support.analytics.PageTrackInfo

/**
 * The call forms the speech chain tracks with: trackEvent(name, params) and reportEvent(name) go
 * to the speech event tracker (String.trackEvent in SpeechRecognizer.kt), which tags each event
 * with the page and trace set here. Null parameter values are dropped.
 */
internal fun trackEvent(event: String, params: Map<String, String?>? = null) {
    val values = params?.entries?.filter { it.value != null }?.associate { it.key to it.value!! }
    event.trackEvent(values)
}

internal fun reportEvent(event: String) = trackEvent(event)

internal fun updatePageTrackInfo(info: PageTrackInfo?) {
    pageTrackInfo = info
}

internal fun updateTraceId(id: String?) {
    traceId = id
}
