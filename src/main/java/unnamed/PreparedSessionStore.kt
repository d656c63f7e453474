/*
 * Keeps one process-wide prepared account, target and session, and checks whether a given triple
 * equals it.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId

/**
 * 保存已准备的会话（账号、目标、会话）。
 */
object PreparedSessionStore {

    data class Prepared(
        val account: String?,
        val target: AppSpaceId,
        val session: String,
    )

    @Volatile
    var current: Prepared? = null

    fun matches(account: String?, target: AppSpaceId, session: String?): Boolean {
        // Read once so all three comparisons see one snapshot; a null session argument never
        // matches.
        val currentValue = current ?: return false
        return currentValue.account == account &&
            currentValue.target == target &&
            currentValue.session == session
    }
}
