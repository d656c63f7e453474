package unnamed

/**
 * One typewriter fade: the characters in [from, to) of a block fade in from [startedAtMs] for
 * [DURATION_MS]; once that time has passed the fade is over and is pruned.
 */
data class Fade(
    val from: Int,
    val to: Int,
    val startedAtMs: Long,
) {
    fun isActive(nowMs: Long): Boolean = nowMs - startedAtMs < DURATION_MS

    /** 0 when the fade starts, 1 once it is over. */
    fun progress(nowMs: Long): Float =
        ((nowMs - startedAtMs).toFloat() / DURATION_MS).coerceIn(0f, 1f)

    companion object {
        const val DURATION_MS = 240L
    }
}
