package unnamed

/** Which VPS ready-cycle failure stages a later recovery can still turn into a ready link. */
object VpsFailureStagePolicy {
    private val RECOVERABLE = setOf("prepare_session", "ws_connect", "ws_disconnected", "sandbox_status", "keep_alive")

    fun isRecoverable(stage: String): Boolean = stage in RECOVERABLE
}
