/*
 * Builds FeatureCacheKey scopes for PC and VPS links from account, device, team and space values
 * that are read fresh from the injected providers on every call. Each public resolver first gets a
 * private ResolvedScope, adds its own normalized ID, and hands the parts to one FeatureCacheKey
 * factory. The ResolvedScope comes from resolveScope, or from resolveDisplayScope when a display
 * scope is asked for. resolveScope is the strict path: it needs a non-blank account, a ready link
 * and the link's own IDs. resolveDisplayScope tries the strict path first and only then builds a
 * scope from the display providers. Nothing is cached, so each result follows the providers'
 * current values.
 */
package unnamed

import com.galnetra.work.feature.FeatureEnvironment
import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.FeatureLinkType
import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/**
 * 功能：
 *
 * 1. 解析链路相关 ID，统一拼装 [FeatureCacheKey]
 * 2. 读取链路状态（账号、设备、Team、Space Key）
 *
 * PC 链路：
 *
 * - [pcDeviceIdProvider] 提供 deviceId
 * - [spaceKeyProvider] 提供 spaceKey
 * - [spaceEpochProvider] 提供 epoch
 *
 * VPS 链路：
 *
 * - [teamIdProvider] 提供 teamId
 * - 展示用 scope 中 AppSpaceId 没有 teamId 时使用 "0"
 *
 */
class AiChatLinkResolver(
    private val accountIdProvider: () -> String?,
    private val pcDeviceIdProvider: () -> String?,
    private val teamIdProvider: () -> String?,
    private val spaceKeyProvider: () -> String? = { personalSpaceKey() },
    private val spaceEpochProvider: () -> Long = { defaultSpaceEpoch() },
    private val linkReadyProvider: (RcLinkType) -> Boolean = { alwaysLinkReady(it) },
    private val vpsStorageKeyProvider: () -> String? = { null },
    private val displaySpaceProvider: (String) -> AppSpaceId? = { null },
    private val displayVpsStorageKeyProvider: (String, AppSpaceId) -> String? = { _, _ -> null },
    private val displayPcDeviceIdProvider: () -> String? = pcDeviceIdProvider,
) {

    companion object {
        fun personalSpaceKey(): String = "personal"
        fun defaultSpaceEpoch(): Long = 0L
        /**
         * The link type is ignored. As the default linkReadyProvider, this makes every link count
         * as ready unless the caller passes its own check.
         */
        fun alwaysLinkReady(@Suppress("UNUSED_PARAMETER") linkType: RcLinkType): Boolean = true

        /**
         * Picks the app space for an account from the stored state. It invokes cachedExternalSpace
         * lazily, and only in the unselected branch.
         */
        fun resolveAppSpaceId(
            account: String,
            state: AppSpaceState,
            cachedExternalSpace: () -> AppSpaceId?,
        ): AppSpaceId? {
            // A selected state never falls back: it returns its space only for the same account,
            // otherwise null.
            return if (state.isSelected) {
                state.space.takeIf { state.accountId == account }
            } else {
                val cachedSpace = state.space
                // The stored space is trusted only when it belongs to this account and the state
                // is ready. For example, accountId "a" with account "b" takes the external space.
                val lastSpaceFromCloudListMatches = state.accountId == account && state.isReady
                cachedSpace.takeIf { lastSpaceFromCloudListMatches } ?: cachedExternalSpace.invoke()
            }
        }

    }

    // The shared prefix of every key: account, link kind and environment. Only resolveScope and
    // resolveDisplayScope create it.
    private data class ResolvedScope(
        val accountId: String,
        val linkType: FeatureLinkType,
        val environment: FeatureEnvironment,
    )

    // Reads the provider on each call, as resolveScope does. A key built before an epoch change
    // therefore carries a different epoch from one built after it.
    fun currentSpaceEpoch(): Long = spaceEpochProvider()

    /** Scopes are rebuilt from the providers on every call, so there is nothing held to drop. */
    fun invalidateAll() = Unit

    /** The count scope of group [key] under the link's scope. */
    fun resolveScopeForKey(linkType: RcLinkType, key: String, forDisplay: Boolean): FeatureCacheKey? =
        resolveDisplayGroupScope(linkType, key, forDisplay)

    /** The scope of conversation [key], nested under the link's scope. */
    fun resolveNestedScope(linkType: RcLinkType, key: String, forDisplay: Boolean = false): FeatureCacheKey? =
        resolveConversationScope(linkType, key, forDisplay)

    // Needs only a non-blank account. Link readiness and the device, team and space providers are
    // not consulted here.
    fun resolveDefaultScope(): FeatureCacheKey? {
        val accountId = normalizeId(accountIdProvider()) ?: return null
        return FeatureCacheKey.forDevice(accountId)
    }

    fun resolveConversationScope(
        linkType: RcLinkType,
        conversationId: String,
        forDisplay: Boolean = false,
    ): FeatureCacheKey? {
        // forDisplay picks the looser display scope. Either way, a null scope or a blank
        // conversation ID gives null, e.g. "  " after trimming.
        val scope = (if (forDisplay) resolveDisplayScope(linkType) else resolveScope(linkType)) ?: return null
        val normalizedConversationId = normalizeId(conversationId) ?: return null
        return FeatureCacheKey.forConversation(
            accountId = scope.accountId,
            linkType = scope.linkType,
            environment = scope.environment,
            conversationId = normalizedConversationId,
        )
    }

    // Uses the strict scope only. It makes the same forSkill key as resolveDisplayAgentScope
    // whenever the strict scope resolves.
    fun resolveAgentScopeInSpace(linkType: RcLinkType, agentId: String): FeatureCacheKey? {
        val scope = resolveScope(linkType) ?: return null
        val normalizedAgentId = normalizeId(agentId) ?: return null
        return FeatureCacheKey.forSkill(
            accountId = scope.accountId,
            linkType = scope.linkType,
            environment = scope.environment,
            agentId = normalizedAgentId,
        )
    }

    fun resolveAgentScope(
        linkType: RcLinkType,
        agentId: String,
        forDisplay: Boolean = false,
    ): FeatureCacheKey? {
        val scope = (if (forDisplay) resolveDisplayScope(linkType) else resolveScope(linkType)) ?: return null
        val normalizedAgentId = normalizeId(agentId) ?: return null
        return FeatureCacheKey.forPluginSelection(
            accountId = scope.accountId,
            linkType = scope.linkType,
            environment = scope.environment,
            agentId = normalizedAgentId,
        )
    }

    // Strict scope only, so a display-only link gives null here.
    fun resolveStrictAgentScope(linkType: RcLinkType, agentId: String): FeatureCacheKey? {
        val scope = resolveScope(linkType) ?: return null
        val normalizedAgentId = normalizeId(agentId) ?: return null
        return FeatureCacheKey.forDraftAgent(
            accountId = scope.accountId,
            linkType = scope.linkType,
            environment = scope.environment,
            agentId = normalizedAgentId,
        )
    }

    fun resolveDisplayFeatureScope(linkType: RcLinkType, feature: FeatureKind): FeatureCacheKey? {
        val scope = resolveDisplayScope(linkType) ?: return null
        return FeatureCacheKey.forFeature(
            accountId = scope.accountId,
            linkType = scope.linkType,
            feature = feature,
            environment = scope.environment,
        )
    }

    fun resolveDisplayAgentScope(linkType: RcLinkType, agentId: String): FeatureCacheKey? {
        val scope = resolveDisplayScope(linkType) ?: return null
        val normalizedAgentId = normalizeId(agentId) ?: return null
        return FeatureCacheKey.forSkill(
            accountId = scope.accountId,
            linkType = scope.linkType,
            environment = scope.environment,
            agentId = normalizedAgentId,
        )
    }

    fun resolveDisplayGroupScope(
        linkType: RcLinkType,
        subKey: String?,
        forDisplay: Boolean,
    ): FeatureCacheKey? {
        // A null subKey counts under the group "agent". resolveScopeForKey always passes a
        // non-null key.
        val scope = (if (forDisplay) resolveDisplayScope(linkType) else resolveScope(linkType))
            ?: return null
        return FeatureCacheKey.forConversationCount(
            accountId = scope.accountId,
            linkType = scope.linkType,
            environment = scope.environment,
            group = subKey ?: "agent",
        )
    }

    // This is the display fallback for when the strict scope cannot be built, for example when the
    // link is not ready or the live space key is blank.
    private fun resolveDisplayScope(linkType: RcLinkType): ResolvedScope? {
        // Whenever the strict scope resolves, it wins, so display and strict keys match in that
        // case.
        resolveScope(linkType)?.let { return it }
        val accountId = normalizeId(accountIdProvider()) ?: return null
        // The default displaySpaceProvider returns null, so with defaults there is no fallback
        // beyond the strict scope.
        val appSpaceId = displaySpaceProvider(accountId) ?: return null
        return when (linkType) {
            RcLinkType.PC -> {
                // The device comes from displayPcDeviceIdProvider, which defaults to
                // pcDeviceIdProvider. The space key is the display space's stableKey, and no epoch
                // argument is passed.
                val deviceId = normalizeId(displayPcDeviceIdProvider()) ?: return null
                ResolvedScope(
                    accountId = accountId,
                    linkType = FeatureLinkType.PC,
                    environment = FeatureEnvironment.PcEnvironment(
                        pcDeviceId = deviceId,
                        spaceKey = appSpaceId.stableKey,
                    ),
                )
            }
            RcLinkType.VPS -> {
                ResolvedScope(
                    accountId = accountId,
                    linkType = FeatureLinkType.VPS,
                    environment = FeatureEnvironment.VpsEnvironment(
                        teamId = appSpaceId.teamId ?: "0",
                        storageKey = displayVpsStorageKeyProvider(accountId, appSpaceId),
                    ),
                )
            }
        }
    }

    fun resolveFeatureScope(linkType: RcLinkType, feature: FeatureKind): FeatureCacheKey? {
        val scope = resolveScope(linkType) ?: return null
        return FeatureCacheKey.forFeature(
            accountId = scope.accountId,
            linkType = scope.linkType,
            feature = feature,
            environment = scope.environment,
        )
    }

    // Rebuilds the strict scope and then swaps in the given epoch while keeping the device, space,
    // team and storage key. This lets a caller address the agent key of an earlier or later epoch.
    fun resolveScopeAtEpoch(linkType: RcLinkType, epoch: Long): FeatureCacheKey? {
        val scope = resolveScope(linkType) ?: return null
        val environment = when (val oldEnv = scope.environment) {
            is FeatureEnvironment.PcEnvironment -> {
                FeatureEnvironment.PcEnvironment(oldEnv.pcDeviceId, oldEnv.spaceKey, epoch)
            }
            is FeatureEnvironment.VpsEnvironment -> {
                // The positional order differs from PcEnvironment: here it is teamId, epoch,
                // storageKey, against pcDeviceId, spaceKey, epoch above.
                FeatureEnvironment.VpsEnvironment(oldEnv.teamId, epoch, oldEnv.storageKey)
            }
        }
        return FeatureCacheKey.forAgent(
            accountId = scope.accountId,
            linkType = scope.linkType,
            environment = environment,
        )
    }

    // Checks run in order: account, link readiness, then the link's own IDs. Any failure returns
    // null before a scope is built.
    private fun resolveScope(linkType: RcLinkType): ResolvedScope? {
        val accountId = normalizeId(accountIdProvider()) ?: return null
        if (!linkReadyProvider(linkType)) return null

        return when (linkType) {
            RcLinkType.PC -> {
                val deviceId = normalizeId(pcDeviceIdProvider()) ?: return null
                val spaceKey = normalizeId(spaceKeyProvider()) ?: return null
                ResolvedScope(
                    accountId = accountId,
                    linkType = FeatureLinkType.PC,
                    environment = FeatureEnvironment.PcEnvironment(
                        pcDeviceId = deviceId,
                        spaceKey = spaceKey,
                        epoch = spaceEpochProvider(),
                    ),
                )
            }

            RcLinkType.VPS -> {
                // VPS also requires a non-blank space key, even though the value is not stored in
                // its environment.
                normalizeId(spaceKeyProvider()) ?: return null
                val teamId = normalizeId(teamIdProvider()) ?: return null
                ResolvedScope(
                    accountId = accountId,
                    linkType = FeatureLinkType.VPS,
                    environment = FeatureEnvironment.VpsEnvironment(
                        teamId = teamId,
                        epoch = spaceEpochProvider(),
                        storageKey = vpsStorageKeyProvider(),
                    ),
                )
            }
        }
    }

    // Trims the value and maps null or blank to null. For example, " abc " gives "abc" and "   "
    // gives null, so keys always hold trimmed IDs.
    private fun normalizeId(value: String?): String? {
        val normalized = value?.trim()
        return normalized?.takeIf { it.isNotEmpty() }
    }
}
