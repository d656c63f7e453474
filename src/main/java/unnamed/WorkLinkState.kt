/*
 * Holds the selected link type alongside separate state for the pc and vps links.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

data class WorkLinkState(
    val selectedLinkType: RcLinkType,
    val pc: LinkInstanceState,
    val vps: LinkInstanceState
)
