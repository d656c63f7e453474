/*
 * Takes a snapshot of the account and launch context at construction so later steps can detect
 * changes: checkUnchanged throws if either has changed, and notifyLaunch records the session
 * against that snapshot or clears the store.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.command.VpsSpaceLaunchChangedException
import java.util.concurrent.CancellationException

internal class VpsPrepareGuard(
    private val readAccount: () -> String?,
    private val readContext: () -> VpsSpaceLaunchContext?,
) {
    private val account = readAccount()
    private val context = readContext()
    val key = context?.buildLaunchJson(account)

    fun checkUnchanged() {
        // Both checks compare with equals against the snapshot; a changed account cancels, and a
        // changed context throws its own exception.
        if (readAccount() != account) throw CancellationException("VPS prepare account changed")
        if (readContext() != context) throw VpsSpaceLaunchChangedException()
    }

    fun isValid(): Boolean = context == null || (context.accountId == account && context.ready)

    fun notifyLaunch(sessionId: String) {
        PreparedSessionStore.current = (
            if (key != null && context != null) {
                PreparedSessionStore.Prepared(account, context.current, sessionId)
            } else {
                null
            }
        )
    }
}
