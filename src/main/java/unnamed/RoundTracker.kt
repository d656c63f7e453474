package unnamed

/** Decides when the chat list may report a finished render of its rounds: once per render revision. */
class RoundTracker {
    private var lastRenderedRevision = Long.MIN_VALUE

    /**
     * True at most once per [revision], and only while playback is idle, the list has laid out and
     * the rounds on screen are the current messages.
     */
    fun shouldRender(revision: Long, playing: Boolean, layoutIdle: Boolean, roundsCurrent: Boolean): Boolean {
        if (playing || !layoutIdle || !roundsCurrent || revision == lastRenderedRevision) return false
        lastRenderedRevision = revision
        return true
    }
}
