package unnamed

import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/**
 * A space switch the VPS link still has to follow: the account it was made for, the target space,
 * whether the user forced it, and whether it mirrors a change seen on the remote side. Once cleared
 * it matches nothing until reset.
 */
class PendingSwitch(
    val accountKey: String,
    val spaceId: AppSpaceId,
    val forceSwitch: Boolean,
    val isRemoteChange: Boolean = false,
) {
    @Volatile
    private var cleared = false

    /** Still wanted for this account, and its team (if any) is in the account's catalog. */
    fun matches(state: AppSpaceState): Boolean =
        !cleared && state.accountId == accountKey &&
            (spaceId.teamId == null || state.teams.any { it.teamId == spaceId.teamId })

    /** The app session is on this account and has already chosen the target space. */
    fun matchesSession(state: AppSpaceState): Boolean =
        !cleared && state.accountId == accountKey && state.spaceId == spaceId

    /** A forced switch runs whatever link is shown; otherwise only while VPS is the selected link. */
    fun matchesLink(linkType: RcLinkType): Boolean = forceSwitch || linkType == RcLinkType.VPS

    fun accepts(context: SpaceVerificationContext): Boolean = !cleared && context.accountId == accountKey

    fun clear() {
        cleared = true
    }

    /** Arms the switch again, so it is sent on the next connect. */
    fun reset() {
        cleared = false
    }
}
