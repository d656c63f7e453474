package unnamed

import android.os.SystemClock

/** Measures how long typewriter playback of a reply runs, from the stream start it is given. */
class PlaybackTracker {
    var active = false
        private set
    var startedAtMs = 0L
        private set
    /** Duration of the last finished playback, measured from its stream start; 0 until one ends. */
    var lastDurationMs = 0L
        private set

    fun onPlaybackChanged(active: Boolean, streamStartTime: Long) {
        if (active == this.active) return
        this.active = active
        if (active) {
            startedAtMs = if (streamStartTime > 0L) streamStartTime else SystemClock.elapsedRealtime()
        } else {
            lastDurationMs = (SystemClock.elapsedRealtime() - startedAtMs).coerceAtLeast(0L)
        }
    }
}
