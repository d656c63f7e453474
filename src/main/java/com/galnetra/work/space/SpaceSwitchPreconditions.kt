package com.galnetra.work.space

import com.galnetra.work.runtime.AccioWorkRuntime
import unnamed.AppSpaceManager

/** What the user has already agreed to before a space switch starts. */
internal data class SpaceSwitchPreconditions(val confirmedRunningTasks: Boolean) {
    companion object {
        /** [confirmed] is true after the user accepted that running tasks stop (a forced switch). */
        fun userConfirmed(confirmed: Boolean) = SpaceSwitchPreconditions(confirmed)
    }
}

/** A space switch refused with a message meant for the user. */
internal class AppSpaceSwitchException(message: String) : Exception(message)

/** A switch to another space is still waiting for the remote (VPS) side for this account. */
internal fun AccioWorkRuntime.needsResync(accountId: String?): Boolean =
    accountId != null && AppSpaceManager.getPendingSpace(accountId) != null
