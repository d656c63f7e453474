package com.galnetra.work.session

import android.alibaba.member.base.MemberInterface
import com.galnetra.work.feature.FeatureSource
import com.galnetra.work.feature.coordinator.AccioWorkFeatureCoordinator
import com.galnetra.work.feature.selection.AgentPluginBindingStore
import com.galnetra.work.feature.selection.LegacyPluginBindingMigration
import com.galnetra.work.feature.selection.PluginSelectionStore
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.link.LinkReason
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import java.util.Collections
import java.util.Objects
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import unnamed.AccioWorkSessionStore
import unnamed.AppSpaceManager
import unnamed.LinkContext
import unnamed.SourcingFindSimilarInput
import unnamed.WsFrameDispatcher

class AccioWorkSessionGateway internal constructor(
    private val linkCoordinator: AccioWorkLinkCoordinator,
    private val featureCoordinator: AccioWorkFeatureCoordinator,
    private val sessionStore: AccioWorkSessionStore,
    private val pluginSelectionStore: PluginSelectionStore,
    private val agentPluginBindingStore: AgentPluginBindingStore,
    private val legacyBindingMigration: LegacyPluginBindingMigration,
    val linkTypeState: StateFlow<RcLinkType>,
) {
    /**
     * Keyed by request id; filled by callers and drained by the listeners set in
     * registerCallbacks.
     */
    private val callbacksByRequest = ConcurrentHashMap<String, CompletionCallbacks>()
    private val supportedLinkTypes = Collections.newSetFromMap(ConcurrentHashMap<RcLinkType, Boolean>())

    fun observePluginSelectionScope(
        linkType: RcLinkType,
        agentId: String,
        conversationId: String?,
    ): Flow<List<String>> {
        // The combined values are only triggers; connection state is re-read through isConnected,
        // and the scope is resolved again, on every emission.
        return combine(
            linkCoordinator.getRemoteManager(linkType).observeConnected(),
            AppSpaceManager.state,
            AccioWorkRuntime.instance.deviceState,
            observeLinkState(linkType)
        ) { _, _, _, _ ->
            val connected = isConnected(linkType)
            connected to sessionStore.resolveAgentScope(linkType, agentId, createIfMissing = true)?.cacheKey
        }.distinctUntilChanged().flatMapLatest {
            pluginSelectionStore.observeSelectedPluginIds(
                linkType,
                agentId,
                sessionStore.resolveConversationScope(linkType, conversationId, false)
            )
        }
    }

    suspend fun updatePluginSelection(
        linkType: RcLinkType,
        agentId: String,
        conversationId: String,
        pluginIds: List<String>
    ): List<String> {
        // conversationId is non-null here, so only blank input fails, with
        // IllegalArgumentException.
        require(!conversationId.isNullOrBlank()) { "conversationId must not be blank" }

        val connected = isConnected(linkType)
        // While connected, the given pluginIds are ignored and the agent's stored bindings are
        // returned instead.
        if (connected) {
            return loadPluginIds(linkType, agentId)
        } else {
            val conversationContext =
                sessionStore.resolveConversationScope(linkType, conversationId)
                    ?: return pluginIds
            return pluginSelectionStore.updateSelection(
                conversationContext,
                pluginIds,
                FeatureSource.USER_SELECTION
            )
        }
    }

    fun loadPluginIds(
        linkType: RcLinkType,
        agentId: String
    ): List<String> {
        val appSpaceCacheKey =
            sessionStore.resolveAgentScope(linkType, agentId, createIfMissing = true)
        return appSpaceCacheKey?.let {
            // Yields an empty list when either the scope or the binding is missing.
            agentPluginBindingStore.findBindings(it)?.pluginIds
        } ?: emptyList()
    }

    fun getRuntimeState(linkType: RcLinkType): StateFlow<AccioWorkRuntime.DetailState> =
        AccioWorkRuntime.instance.observeLinkSnapshot(linkType)

    suspend fun setPluginBinding(
        linkType: RcLinkType,
        agentId: String,
        pluginId: String,
        enabled: Boolean,
        conversationId: String? = null
    ): Result<List<String>> = runCatching {
        require(!pluginId.isNullOrBlank()) { "pluginId is required" }
        val connected = isConnected(linkType)
        if (connected) {
            val appSpaceCacheKey =
                sessionStore.resolveAgentScope(linkType, agentId, createIfMissing = true)
            // The legacy binding is only recorded when connected and the agent scope resolves.
            if (appSpaceCacheKey != null) {
                legacyBindingMigration.addPlugin(
                    appSpaceCacheKey.cacheKey,
                    pluginId
                )
            }
        }

        val result = updateAgentPluginBindings(linkType, agentId) {
            setPluginBindingResult(
                agentId = agentId,
                linkType = linkType,
                enabled = enabled,
                pluginId = pluginId,
                conversationId = conversationId,
                gateway = this
            )
        }
        result?.pluginIds ?: emptyList()
    }

    suspend fun awaitDispatchReady(
        linkType: RcLinkType,
        reason: LinkReason
    ): Result<LinkContext> {
        return linkCoordinator.awaitDispatchReady(linkType, reason)
    }

    fun observeStatusMap(linkType: RcLinkType): StateFlow<Map<String, AccioWorkRuntime.GroupState?>> {
        return AccioWorkRuntime.instance.observeLinkStatusMap(linkType)
    }

    fun registerCallbacks(linkType: RcLinkType) {
        // Listeners are installed once per link type; a repeat call finds the type already in the
        // set and returns without replacing them.
        if (!supportedLinkTypes.add(linkType)) {
            return
        }

        linkCoordinator.getRemoteManager(linkType).apply {
            setCompletionListener { result ->
                callbacksByRequest.remove(result.requestId)?.onCompleted?.invoke(result)
            }
            setRemoteChannelListener { failure ->
                callbacksByRequest.remove(failure.requestId)?.onFailure?.invoke(failure)
            }
        }
    }

    fun observeVpsStatus(): StateFlow<VpsSandboxStatus> = AccioWorkRuntime.instance.vpsStatusFlow

    suspend fun savePluginIds(
        linkType: RcLinkType,
        agentId: String,
        pluginIds: List<String>
    ): List<String> {
        val connected = isConnected(linkType)
        return if (connected) {
            loadPluginIds(linkType, agentId)
        } else {
            // Unlike the other paths, this uses the strict agent scope; if none resolves, the
            // input is returned unchanged.
            val appSpaceCacheKey = sessionStore.resolveStrictAgentScope(linkType, agentId)
                ?: return pluginIds
            pluginSelectionStore.overwriteSelection(
                appSpaceCacheKey,
                pluginIds
            )
        }
    }

    suspend fun onAppForeground() {
        val memberInterface = MemberInterface.getInstance()
        // Nothing is connected while logged out.
        if (!memberInterface.isLoggedIn()) {
            return
        }
        // With PC link disabled, only VPS is connected, and PC repair and flushPendingRefresh are
        // skipped.
        if (!memberInterface.isPcLinkEnabled()) {
            linkCoordinator.connectVps(LinkReason.APP_FOREGROUND)
            return
        }
        val vpsManager = linkCoordinator.getRemoteManager(RcLinkType.VPS)
        val pcManager = linkCoordinator.getRemoteManager(RcLinkType.PC)
        // The link states are read here but their values are not used
        Objects.toString(vpsManager.connectionState.value)
        Objects.toString(pcManager.connectionState.value)
        linkCoordinator.ensureVpsReady(LinkReason.APP_FOREGROUND)
            .onFailure { error ->
                if (error is CancellationException) throw error
                Objects.toString(vpsManager.connectionState.value)
                error.message
            }
        Objects.toString(vpsManager.connectionState.value)
        Objects.toString(AccioWorkRuntime.instance.vpsStatusFlow.value)
        try {
            repairPcLinkOnForeground()
        } catch (e: CancellationException) {
            throw e
        } catch (error: Throwable) {
            Objects.toString(pcManager.connectionState.value)
            error.message
        }
        featureCoordinator.flushPendingRefresh()
        Objects.toString(vpsManager.connectionState.value)
        Objects.toString(pcManager.connectionState.value)
    }

    suspend fun sourcingFindSimilar(input: SourcingFindSimilarInput): Result<RemoteCommandResponse> {
        // A link that cannot be made ready ends the call with that failure and sends no command.
        val linkContext = ensureCommandReady(input.readLinkType(), LinkReason.UNKNOWN)
            .getOrElse { return Result.failure(it) }
        return linkContext
            .readManager()
            .sendCommand(
                "sourcing.find_similar",
                buildMap<String, Any> {
                    put("scenario", "product")
                    put("productId", input.readProductId())
                    put("query", input.readQuery())
                    // Optional fields are left out when null, blank or empty rather than sent as
                    // empty values.
                    input.readDataSource()?.takeIf { it.isNotBlank() }?.let { put("dataSource", it) }
                    input.readReferenceImage()?.takeIf { it.isNotBlank() }?.let { put("referenceImage", it) }
                    input.readChannelIds()?.takeIf { it.isNotEmpty() }?.let { put("channelIds", it) }
                    input.readCurrency()?.takeIf { it.isNotBlank() }?.let { put("currency", it) }
                    input.readDeliverTo()?.takeIf { it.isNotBlank() }?.let { put("deliverTo", it) }
                    input.readTimeZone()?.takeIf { it.isNotBlank() }?.let { put("timeZone", it) }
                },
                30_000L
            )
    }

    class CompletionCallbacks(
        val onCompleted: (WsFrameDispatcher.CompletedFields) -> Unit,
        val onFailure: (WsFrameDispatcher.FieldCompletionFailure) -> Unit
    )
}
