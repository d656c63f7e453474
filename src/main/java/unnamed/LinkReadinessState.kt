/*
 * Holds one link's readiness phase with its retry and warming counters, and derives readiness and
 * availability from it.
 */
package unnamed

import com.galnetra.work.link.LinkReadinessPhase
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

data class LinkReadinessState(
    val linkType: RcLinkType,
    val phase: LinkReadinessPhase,
    val reasonCode: String? = null,
    val retryAttempt: Int = 0,
    val warmingCycle: Int = 0,
    val hasEverBeenReady: Boolean = false,
    val canRetry: Boolean = false,
) {
    val isReady: Boolean
        get() = phase == LinkReadinessPhase.READY

    /**
     * VPS links count as available in every phase; other link types only when READY.
     */
    val isAvailable: Boolean
        get() = linkType == RcLinkType.VPS || isReady
}
