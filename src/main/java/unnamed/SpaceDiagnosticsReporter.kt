package unnamed

import android.os.Handler
import android.os.Looper

/**
 * Diagnostics of the home's space content: when the home stays shown for [delayMs] after a bind
 * with no agent available or none selected, one log line records the state. Each bind replaces
 * the pending check; [stop] drops it.
 */
class SpaceDiagnosticsReporter(private val delayMs: Long = CHECK_DELAY_MS) {
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    fun bind(
        linkType: String,
        availableAgentIds: List<String>,
        hasSelectedAgent: Boolean,
        shownProvider: () -> Boolean,
    ) {
        stop()
        if (availableAgentIds.isNotEmpty() && hasSelectedAgent) return
        val check = Runnable {
            pending = null
            if (shownProvider()) {
                HomeLogger.warn(
                    "home_space_content",
                    "result=incomplete linkType=$linkType agentCount=${availableAgentIds.size} " +
                        "hasSelectedAgent=$hasSelectedAgent",
                )
            }
        }
        pending = check
        handler.postDelayed(check, delayMs)
    }

    fun stop() {
        pending?.let(handler::removeCallbacks)
        pending = null
    }

    private companion object {
        const val CHECK_DELAY_MS = 5_000L
    }
}
