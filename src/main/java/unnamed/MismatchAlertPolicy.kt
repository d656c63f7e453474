package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/**
 * When a PC region mismatch is announced: always for a connection the user started, otherwise only
 * the first tracked mismatch of a device while the PC link is shown.
 */
object MismatchAlertPolicy {
    fun shouldEmitMismatch(
        emitMismatchEvent: Boolean,
        blocked: Boolean,
        tracked: Boolean,
        linkType: RcLinkType,
        userInitiatedPcConnection: Boolean,
    ): Boolean = emitMismatchEvent && blocked &&
        (userInitiatedPcConnection || (tracked && linkType == RcLinkType.PC))

    fun shouldPresentAlert(linkType: RcLinkType, userInitiatedPcConnection: Boolean): Boolean =
        userInitiatedPcConnection || linkType == RcLinkType.PC
}
