package com.galnetra.work.session

import com.galnetra.work.feature.coordinator.AccioWorkFeatureCoordinator
import com.galnetra.work.home.AgentPriorityStore
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.link.LinkReason
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.workspace.PreparedPreview
import com.alibaba.fastjson.JSON
import unnamed.AgentCatalogState
import unnamed.ComposePluginItem
import unnamed.ConversationStateStore
import unnamed.CreateConversationInput
import unnamed.CreateConversationResult
import unnamed.FilePreviewInput
import unnamed.LinkReadinessState
import unnamed.Skill
import unnamed.WsFrameDispatcher

/**
 * Entry point for conversation, preview and agent operations, each routed to the remote manager or
 * state of the given link type.
 */
class AccioWorkSessionGateway(
    private val linkCoordinator: AccioWorkLinkCoordinator,
    private val featureCoordinator: AccioWorkFeatureCoordinator,
    private val lastAgentStore: LastAgentStore
) {
    private val pendingCallbacks: MutableMap<String, CompletionCallbacks> = mutableMapOf()
    private val trackedLinkTypes: MutableSet<RcLinkType> = mutableSetOf()

    class CompletionCallbacks(
        val onCompleted: (WsFrameDispatcher.CompletedFields) -> Unit,
        val onFailure: (WsFrameDispatcher.FieldCompletionFailure) -> Unit
    )

    suspend fun prefetchPlugins(linkType: RcLinkType): Result<List<ComposePluginItem>> =
        refreshPlugins(linkType)

    suspend fun createConversation(input: CreateConversationInput): Result<CreateConversationResult> {
        return runCatching {
            val remoteManager = linkCoordinator.getRemoteManager(input.linkType)
            // A blank or whitespace-only option id is sent as null, e.g. "  " becomes null.
            val response = remoteManager.sendCreateConversation(
                agentId = input.agentId,
                name = input.name,
                sessionModel = input.sessionModel,
                reasoningEffort = input.reasoningEffort,
                sandboxMode = input.sandboxMode,
                conversationOptionId = input.conversationOptionId?.trim()?.takeIf { it.isNotEmpty() }
            )
            // The result is serialized and re-parsed so that an untyped payload can be read as a
            // JSON object. A missing data or result gives null.
            val rawConversation = response.data
                ?.result
                ?.let { JSON.toJSONString(it) }
                ?.let { JSON.parseObject(it) }
            val conversationId = rawConversation?.getString("id")
            // Throwing inside runCatching makes the call return a failure that carries the raw
            // response, not a partial result.
            if (rawConversation == null || conversationId == null) {
                throw ConversationCreateException(response)
            }

            // The conversation's link type is recorded before returning, so later lookups by
            // conversation id can find it.
            ConversationStateStore.setLinkType(conversationId, input.linkType)
            CreateConversationResult(
                conversationId = conversationId,
                rawConversation = rawConversation,
                response = response
            )
        }
    }

    suspend fun prefetchSkills(linkType: RcLinkType, agentId: String): Result<List<Skill>> =
        refreshSkills(linkType, agentId)


    suspend fun preparePreview(input: FilePreviewInput): Result<PreparedPreview> {
        // If the link is not ready, its failure is returned as is and no preview request is sent.
        val linkContext = ensureCommandReady(input.link, LinkReason.FILE_PREVIEW)
            .getOrElse { return Result.failure(it) }
        return linkContext
            .readManager()
            .requestWithTimeout(input.conversation, input.file, input.rootDir, input.filePath)
    }

    suspend fun downloadPreviewBytes(linkType: RcLinkType, downloadUrl: String): Result<ByteArray> {
        return linkCoordinator.getRemoteManager(linkType).downloadPreview(downloadUrl)
    }

    fun resolveAgentId(linkType: RcLinkType): String? {
        // A stored agent id takes precedence over the last agent snapshot. Null when neither
        // exists.
        return getStoredAgentId(linkType) ?: lastAgentStore.getSnapshot(linkType)?.id
    }

    fun rememberSelectedAgent(linkType: RcLinkType, scope: String?, agentId: String) {
        // Only promote the agent when it belongs to the scope currently tracked for this link.
        if (scope == null || agentId.isBlank() || scope != findLastAgentId(linkType)) return
        // With no app context, nothing is promoted.
        AccioWorkRuntime.instance.appContext?.let { context ->
            AgentPriorityStore.getInstance(context).promoteQueryAgent(scope, agentId)
        }
    }

    fun isConnected(linkType: RcLinkType): Boolean {
        return linkCoordinator.getRemoteManager(linkType).isAgentEnabled()
    }

    fun getLinkStatus(linkType: RcLinkType): LinkReadinessState = linkCoordinator.getLinkState(linkType)

    fun getPcVersion(): String {
        val device: RcPcDevice? = AccioWorkRuntime.instance.deviceState.value
        return device?.pcVersion ?: ""
    }

    suspend fun refreshAgentCatalog(linkType: RcLinkType): Result<List<AgentVO>> {
        return featureCoordinator.refreshAgentCatalog(linkType)
    }

    suspend fun refreshAttributedAgentCatalog(): AgentCatalogState? {
        val attempted = featureCoordinator.refreshAgentCatalogAuthoritatively(RcLinkType.VPS)
        // Null here means no refresh was attempted, not that the catalog is empty.
        if (!attempted) return null
        val state = getSessionState(RcLinkType.VPS).value
        // Only a complete state sourced from "command" is returned. Anything else gives null.
        return state.takeIf { it.isComplete && it.sourceLabel == "command" }
    }

}
