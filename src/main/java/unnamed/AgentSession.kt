package unnamed

import com.galnetra.work.runtime.vo.AgentVO

/**
 * One presentation of the home task panel: the task config ([scope]) with the live agents of its
 * cards, the promotion context key it was built for ([config]), the sample key its fatigue counts
 * under, its tracker, and the space revision it belongs to.
 */
internal class AgentSession(
    val scope: ChatConfig,
    val agents: Map<String, AgentVO>,
    val config: String?,
    val sampleKey: String,
    val analytics: OnboardingTracker,
    private val revision: Long,
) {
    var isCancelled = false

    /** True while a chat launched from one of its cards is opening. */
    var opening = false

    private var loaded: Boolean? = null

    /** Still valid for this promotion state key (its [sampleKey]) and space revision. */
    fun matches(scopedKey: String?, revision: Long): Boolean = sampleKey == scopedKey && this.revision == revision

    /** Runs the load check the first time; later calls give the first answer. */
    fun loadOnce(check: () -> Boolean): Boolean = loaded ?: check().also { loaded = it }
}
