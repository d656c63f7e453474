/*
 * Accumulates visible time across start and pause calls up to a five-second cap, then locks as
 * completed.
 */
package unnamed

/**
 * 视图停留时长记录器。
 *
 * 累计可见时长，达到上限后标记为完成，之后不再计时。
 */
class ViewTimer(
    visibleDurationMs: Long = 0L,
    completed: Boolean = false
) {
    companion object {
        const val MAX_VISIBLE_MS: Long = 5_000L
    }

    /**
     * Restored durations are clamped, so an input of 8000 stores 5000 and marks completion.
     */
    var visibleMs: Long = visibleDurationMs.coerceIn(0L, MAX_VISIBLE_MS)
        private set

    var completed: Boolean = completed || visibleMs >= MAX_VISIBLE_MS
        private set

    private var startMs: Long? = null

    fun remainingMs(nowMs: Long): Long {
        if (completed) return 0L
        // Includes the running span that pause has not yet added.
        val active = startMs?.let { (nowMs - it).coerceAtLeast(0L) } ?: 0L
        return (MAX_VISIBLE_MS - visibleMs - active).coerceAtLeast(0L)
    }

    fun start(nowMs: Long) {
        if (completed || startMs != null) return
        startMs = nowMs
    }

    fun pause(nowMs: Long) {
        val started = startMs ?: return
        // A clock going backwards adds nothing.
        visibleMs = (visibleMs + (nowMs - started).coerceAtLeast(0L))
            .coerceAtMost(MAX_VISIBLE_MS)
        startMs = null
        if (visibleMs >= MAX_VISIBLE_MS) completed = true
    }

    fun finish(nowMs: Long) {
        pause(nowMs)
        // Forces completion even below the cap.
        completed = true
    }
}
