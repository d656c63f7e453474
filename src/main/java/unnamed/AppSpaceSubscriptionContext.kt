/*
 * Holds the account, team, language and space epoch that identify one subscription context. It is
 * built from an account plus `AppSpaceState` or straight from the state, and checks whether it
 * still matches the live state. It also reads and writes `MembershipInfo` JSON in
 * `SharedPreferences` under a key made from its own fields. Data-class equality drives the
 * activity check, and the language defaults to the current language at construction.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.SpaceRole

internal data class AppSpaceSubscriptionContext(
    val accountId: String?,
    val teamId: String?,
    val confirmed: Boolean,
    val epoch: Long,
    val language: String = LanguageManager.currentLanguage()
) {
    companion object Factory2 {
        fun fromAccount(
            accountId: String?,
            state: AppSpaceState
        ): AppSpaceSubscriptionContext? {
            // A null or blank account id gives no context at all.
            val normalizedAccountId = accountId?.takeIf { it.isNotBlank() } ?: return null
            val resolvedSpaceId = AiChatLinkResolver.resolveAppSpaceId(
                normalizedAccountId,
                state
            ) {
                // Supplies the account's saved space to the resolver; a null resolution makes the
                // whole factory return null.
                AppSpaceManager.getSavedSpace(normalizedAccountId)
            } ?: return null
            return AppSpaceSubscriptionContext(
                accountId = normalizedAccountId,
                teamId = resolvedSpaceId.teamId,
                confirmed = true,
                epoch = state.spaceEpoch
            )
        }

        /**
         * The team id is kept only while the state is selected, so an unselected state yields a
         * null team and an unconfirmed context.
         */
        fun fromState(state: AppSpaceState): AppSpaceSubscriptionContext {
            return AppSpaceSubscriptionContext(
                accountId = state.accountId,
                teamId = state.space.teamId.takeIf { state.isSelected },
                confirmed = state.isSelected,
                epoch = state.spaceEpoch
            )
        }
    }

    /** A team context of a workspace the signed-in user owns. */
    val isOwnerTeam: Boolean
        get() = teamId != null && AccioWorkRuntime.instance.currentWorkspace?.role == SpaceRole.OWNER

    fun isActiveFor(
        state: AppSpaceState,
        loggedInAccountId: String?
    ): Boolean {
        // An unconfirmed context, or any context during a switch, is never active.
        if (!confirmed || state.isSwitching) {
            return false
        }
        val expectedAccountId = accountId?.takeIf(String::isNotBlank) ?: return false
        if (expectedAccountId != loggedInAccountId) {
            return false
        }
        // Equality covers all five fields, so a new epoch or language, or a changed team, makes an
        // older context inactive.
        return this == fromState(state)
    }

    private fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("accio_work_sidebar_subscription", Context.MODE_PRIVATE)

    private fun buildStorageKey(): String? {
        val normalizedAccountId = accountId?.takeIf { it.isNotBlank() } ?: return null
        return buildString {
            append("subscription.v2.")
            // The length prefix keeps keys apart when ids contain dots: account "a.b" with no team
            // gives "3.a.b..en", while account "a" with team "b" gives "1.a.b.en".
            append(normalizedAccountId.length)
            append('.')
            append(normalizedAccountId)
            append('.')
            append(teamId.orEmpty())
            append('.')
            append(language)
        }
    }

    fun loadPayload(context: Context): MembershipInfo? {
        val key = buildStorageKey() ?: return null
        val json = getPreferences(context).getString(key, null) ?: return null
        // Missing or unparsable JSON yields null instead of throwing.
        return runCatching { JSON.parseObject(json, MembershipInfo::class.java) }.getOrNull()
    }

    fun savePayload(context: Context, payload: MembershipInfo) {
        val key = buildStorageKey() ?: return
        // A serialization failure skips the write; `apply()` commits asynchronously.
        val json = runCatching { JSON.toJSONString(payload) }.getOrNull() ?: return
        getPreferences(context).edit().putString(key, json).apply()
    }
}
