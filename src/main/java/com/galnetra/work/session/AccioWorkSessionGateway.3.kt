package com.galnetra.work.session

import com.galnetra.work.feature.coordinator.AccioWorkFeatureCoordinator
import com.galnetra.work.feature.selection.LegacyPluginBindingMigration
import com.galnetra.work.home.AgentHomeSelector
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.link.LinkReason
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import unnamed.AgentCatalogState
import unnamed.AgentConfigChecker
import unnamed.AgentFilter
import unnamed.AgentResolution
import unnamed.AiChatLinkResolver
import unnamed.CatalogItem
import unnamed.LinkContext
import unnamed.WsFrameDispatcher

class AccioWorkSessionGateway(
    private val linkCoordinator: AccioWorkLinkCoordinator,
    private val featureCoordinator: AccioWorkFeatureCoordinator,
    private val sessionStore: AiChatLinkResolver,
    private val legacyBindingMigration: LegacyPluginBindingMigration
) {

    suspend fun ensureAgentId(
        linkType: RcLinkType,
        currentAgentId: String?,
        requestedAgentType: String?
    ): Result<AgentResolution> {
        // Any failure inside, including AgentUnavailableException and errors from getOrThrow, is
        // returned as a Result failure rather than thrown.
        return runCatching {
            val ready = ensureCommandReady(linkType, LinkReason.AGENT_LIST)
                .getOrThrow()
            // The requested type is trimmed, and a blank one counts as absent: "  accio " becomes
            // "accio", and "   " becomes null.
            val initialAgentType = requestedAgentType
                ?.let { raw -> raw.trim().toString().takeIf { it.isNotEmpty() } }
            // Lookup by type happens only when no agent is selected yet. An existing current id
            // always takes the other branch and ignores the requested type.
            if (currentAgentId.isNullOrBlank() && initialAgentType != null) {
                // The epoch is read before the suspending refresh so that a space change during it
                // can be detected afterwards.
                val startEpoch = sessionStore.spaceEpoch
                val refreshed = featureCoordinator.refreshAgentCatalogIfNeeded(linkType)
                // The refreshed catalog is used only if a refresh happened, the link still targets
                // the manager's current device, and the epoch is unchanged. Otherwise the call
                // fails instead of picking from a stale list.
                if (refreshed &&
                    ready.readTargetDeviceId() == ready.readManager().readCurrentDeviceId() &&
                    startEpoch == sessionStore.spaceEpoch
                ) {
                    val state = getSessionState(linkType).value
                    // Only a complete catalog whose source label is "command" is accepted.
                    if (!state.isComplete || state.sourceLabel != "command") {
                        throw AgentUnavailableException(linkType)
                    }
                    // Both sides are compared trimmed, so an agentType of " accio" matches
                    // "accio".
                    val refreshed = state.rawAgentList.filter { agent ->
                        agent.agentType?.let { it.trim().toString() } == initialAgentType
                    }
                    // For "accio" only, an empty exact match falls back to any agent the home
                    // selector recognises as Accio.
                    val nextAgentList = if (
                        initialAgentType == "accio" &&
                        refreshed.isEmpty()
                    ) {
                        state.rawAgentList.filter { agent ->
                            AgentHomeSelector.isAccioAgent(agent)
                        }
                    } else {
                        refreshed
                    }
                    // Only the first candidate is considered; it must be usable on this link.
                    nextAgentList.firstOrNull()?.takeIf { agent ->
                        !agent.id.isBlank() &&
                            agent.status != "uninstalled" &&
                            !AgentFilter.isFromExcludedPlugin(agent) &&
                            (linkType != RcLinkType.VPS ||
                                !AgentConfigChecker.isMobileUnavailable(agent))
                    }?.let { agent ->
                        AgentResolution(agentId = agent.id, agent = agent)
                    } ?: throw AgentUnavailableException(linkType)
                } else {
                    throw AgentUnavailableException(linkType)
                }
            } else {
                resolveSelectedAgent(
                    linkType,
                    currentAgentId
                ) ?: run {
                    // A fresh catalog is fetched only when the current id does not resolve. A
                    // failed refresh fails the whole call.
                    val list = featureCoordinator.refreshAgentCatalog(linkType).getOrThrow()
                    val agent = selectDefaultAgent(list)
                    val selectedId = agent?.id?.takeUnless { it.isBlank() }
                    if (agent == null || selectedId == null) {
                        throw AgentUnavailableException(linkType)
                    }
                    // The chosen default is stored as the selected agent before it is returned.
                    ready.readManager().updateSelectedAgentId(selectedId)
                    AgentResolution(agentId = selectedId, agent = agent)
                }
            }
        }
    }

    suspend fun refreshModels(linkType: RcLinkType): Result<List<CatalogItem>> {
        return featureCoordinator.refreshModels(linkType)
    }

    suspend fun refreshFeatures() {
        featureCoordinator.flushPendingRefresh()
    }

    suspend fun ensureCommandReady(
        linkType: RcLinkType,
        reason: LinkReason
    ): Result<LinkContext> {
        return linkCoordinator.ensureCommandReady(
            linkType = linkType,
            reason = reason
        )
    }

    suspend fun refreshPluginBindings(
        linkType: RcLinkType,
        agentId: String,
        conversationId: String?,
        migrateLegacySelection: Boolean
    ): Result<List<String>> {
        return runCatching {
            executePluginBinding(linkType, agentId) {
                // A forced migration or a missing conversation skips the remote lookup.
                if (migrateLegacySelection || conversationId.isNullOrBlank()) {
                    loadPluginIds(linkType, agentId)
                } else {
                    ensureCommandReady(linkType, LinkReason.PAGE_OPEN)
                        .getOrNull()
                        ?.readManager()
                        ?.let { rcSdkManager ->
                            runCatching {
                                val snapshot = com.galnetra.work.session.AccioWorkPluginSkillSessionApi
                                    .listChatPluginBindings(rcSdkManager, agentId, conversationId)
                                legacyBindingMigration.migratePluginIds(
                                    linkType = linkType,
                                    agentId = agentId,
                                    rcSdkManager = rcSdkManager,
                                    remotePluginIds = snapshot.pluginIds
                                )
                            }.getOrElse { getPluginIds(linkType, agentId) }
                        }
                        ?: getPluginIds(linkType, agentId)
                }
            }?.pluginIds ?: getPluginIds(linkType, agentId)
        }
    }

    suspend fun ensurePluginBindings(
        linkType: RcLinkType,
        agentId: String,
        pluginIds: List<String>
    ): List<String> {
        // The epoch and scope key are captured once, before any binding, so every later step is
        // checked against the same snapshot.
        val expectedEpoch = sessionStore.spaceEpoch
        val scopeKey = sessionStore.resolveAgentScope(linkType, agentId, true)?.cacheKey
        // With no connection, the ids are only saved locally and nothing is bound remotely.
        if (!isConnected(linkType)) {
            return savePluginIds(linkType, agentId, pluginIds)
        }
        // Duplicate ids are bound once.
        pluginIds.distinct().forEach { pluginId ->
            // Abort if the space or the agent's scope changed while binding.
            if (expectedEpoch != sessionStore.spaceEpoch ||
                sessionStore.resolveAgentScope(linkType, agentId, true)?.cacheKey != scopeKey
            ) {
                throw IllegalStateException("Plugin binding scope changed")
            }
            // Current bindings are re-read on every pass, so ids already bound, even by an earlier
            // pass, are skipped.
            if (loadPluginIds(linkType, agentId).contains(pluginId)) {
                return@forEach
            }
            addPluginBinding(linkType, agentId, pluginId, true).getOrThrow()
        }
        // The epoch is checked again after the last binding, which the in-loop check does not
        // cover.
        if (expectedEpoch != sessionStore.spaceEpoch) {
            throw IllegalStateException("Plugin binding scope changed")
        }
        // This returns the stored ids, which may differ from the requested list.
        return getPluginIds(linkType, agentId)
    }

    class CompletionCallbacks(
        val onCompleted: (WsFrameDispatcher.CompletedFields) -> Unit,
        val onFailure: (WsFrameDispatcher.FieldCompletionFailure) -> Unit
    )
}
