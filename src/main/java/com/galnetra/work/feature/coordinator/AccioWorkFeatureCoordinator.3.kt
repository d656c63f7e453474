package com.galnetra.work.feature.coordinator

import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.FeatureSource
import com.galnetra.work.feature.cache.FeatureCacheStore
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.link.LinkReason
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.command.MetaManager
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.alibaba.fastjson.JSON
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import java.util.Locale
import unnamed.AgentPageMerger
import unnamed.AgentPayloadCodec
import unnamed.ComposePluginItem
import unnamed.ConversationOptionsCache
import unnamed.FeatureKeyRegistry
import unnamed.FeatureResultValidator
import unnamed.FeatureStateStore
import unnamed.LanguageManager
import unnamed.ModelVO
import unnamed.PayloadItems
import unnamed.Skill
import unnamed.WorkspaceRuntimeTracker

class AccioWorkFeatureCoordinator {

    private val linkCoordinator: AccioWorkLinkCoordinator
    private val metaManager: MetaManager
    private val keyRegistry: FeatureKeyRegistry
    private val cacheStore: FeatureCacheStore
    private val stateStore: FeatureStateStore
    private val pendingRefreshes: PendingFeatureRefreshRegistry
    private val refreshMutex: Mutex
    private val agentMutex: Mutex
    private val mutationMutex: Mutex
    private val deviceCoordinator: ListFeatureCoordinator<RcPcDevice>
    private val agentCoordinator: ListFeatureCoordinator<AgentVO>
    private val modelCoordinator: ListFeatureCoordinator<ModelVO>
    private val skillCoordinator: ListFeatureCoordinator<Skill>
    private val pluginCoordinator: ListFeatureCoordinator<ComposePluginItem>
    private val conversationCoordinator: ListFeatureCoordinator<ConversationVO>
    private val recentConversationIds: LinkedHashSet<String>

    companion object {
        private const val DEFAULT_PAGE_SIZE = 20

        val listKeys: List<String> = listOf("deviceSupportsSubAgent", "supportAccioworkSubAgent")
    }

    /**
     * Loads one page of agents for [linkType]; the caller must hold the agent lock.
     * Results whose target device changed while loading are rejected as stale.
     */
    private suspend fun refreshAgentsPageLocked(
        linkType: RcLinkType,
        pageIndex: Int,
        pageSize: Int
    ): AgentPageOutcome {
        val kind = FeatureKind.AGENT
        // Without a registered key the remote fallback is returned with no source, no counts and a
        // non-authoritative flag.
        val key = keyRegistry.keyFor(linkType, kind)
            ?: return AgentPageOutcome(fetchRemoteFallback(kind, linkType), null, null, null, false)
        val epoch = keyRegistry.currentEpoch()
        migrateLegacyAgentCache(linkType, key, epoch)
        // A missing target becomes an empty string, and an empty original target turns off the
        // device-change check in remoteFetch.
        var requestTarget: String = linkCoordinator.remoteManager(linkType).targetDeviceId2 ?: ""
        val requestLanguage = LanguageManager.currentLanguage()
        val originalTarget = requestTarget

        // This closure reads requestTarget when it runs, so it sees the device id that remoteFetch
        // stores after dispatch is ready.
        val isCurrent: () -> Boolean = {
            isAgentKeyCurrent(linkType, key, epoch, requestLanguage, requestTarget)
        }

        var pageRawCount: Int? = null
        var pageTotal: Int? = null
        val diagnostic = WorkspaceRuntimeTracker.createTrace(linkType.name.lowercase(Locale.ROOT))

        // On VPS the first page can also be read from the meta store.
        val legacyFetch: (suspend () -> Result<PayloadItems<AgentVO>>)? =
            if (linkType == RcLinkType.VPS && pageIndex == 0) {
                {
                    // runCatching turns query, validation and parse failures into a failed Result
                    // instead of throwing out of the loader.
                    runCatching {
                        val response = metaManager.queryAgents("0", null)
                        val parsed = JSON.parseArray(
                            normalizeRawKey(
                                FeatureResultValidator.requireValidListResult(response.dataRaw, "meta.agent.list")
                            ),
                            AgentVO::class.java
                        ) ?: emptyList<AgentVO>()
                        diagnostic.record(
                            "parsed",
                            mapOf(
                                "source" to "meta",
                                "rawCount" to parsed.size.toString(),
                                "itemCount" to parsed.size.toString()
                            )
                        )
                        PayloadItems(parsed, JSON.toJSONString(parsed).toBytes())
                    }
                }
            } else {
                null
            }

        val remoteFetch: suspend () -> Result<PayloadItems<AgentVO>> = {
            runCatching {
                val awaited = linkCoordinator.awaitDispatchReady(linkType, LinkReason.AGENT_LIST)
                // This reassignment also changes what isCurrent and recordPayload compare against.
                requestTarget = awaited.readManager().targetDeviceId2 ?: ""
                // If a target was known at the start and the ready link now points elsewhere, this
                // page belongs to another device and is rejected as stale.
                if (!originalTarget.isBlank() && requestTarget != originalTarget) {
                    throw FeatureStaleResultException()
                }
                val remoteManager = awaited.readManager()
                val response = remoteManager.fetchAgentList(pageIndex, pageSize)
                val daemonRaw = response.data?.result
                var parsed = JSON.parseArray(
                    FeatureResultValidator.requireValidListResult(daemonRaw, "agent.list"),
                    AgentVO::class.java
                ) ?: emptyList<AgentVO>()
                diagnostic.record(
                    "parsed",
                    mapOf(
                        "source" to "command",
                        "rawCount" to parsed.size.toString(),
                        "itemCount" to parsed.size.toString(),
                        "requestId" to (response.data?.requestId ?: "")
                    )
                )
                // pageRawCount is the size of this page alone, taken before it is merged with the
                // pages already held.
                pageRawCount = parsed.size
                pageTotal = FeatureResultValidator.toIntegerOrNull(daemonRaw)
                // Pages loaded earlier under the same key are merged with this one, so a later
                // page extends the list rather than replacing it.
                @Suppress("UNCHECKED_CAST")
                val existing = stateStore.snapshotOrNull(key)?.value as List<AgentVO>?
                parsed = AgentPageMerger.merge(
                    existing ?: emptyList(),
                    parsed,
                    pageIndex,
                    pageSize
                )
                // A negative or unreadable total is ignored; otherwise it caps the merged list,
                // e.g. 40 merged items with a total of 35 keeps the first 35.
                pageTotal?.takeIf { total -> total >= 0 }?.let { total ->
                    parsed = parsed.take(total)
                }
                // Only later pages carry the cached page state forward; page 0 starts a new state.
                val previousPayload = if (pageIndex > 0) {
                    cacheStore.read(key, 1)?.payload
                } else {
                    null
                }
                PayloadItems(
                    parsed,
                    AgentPayloadCodec.encode(
                        parsed,
                        AgentPayloadCodec.buildPageState(
                            ConversationOptionsCache.extractDigest(daemonRaw) as? JSONObject,
                            pageIndex,
                            previousPayload,
                            requestTarget,
                            requestLanguage
                        ),
                        requestTarget,
                        requestLanguage
                    )
                )
            }
        }

        val result = agentCoordinator.load(
            key,
            this::decodeAgentPayload,
            pageIndex == 0,
            FeatureSource.COMMAND,
            remoteFetch,
            legacyFetch,
            { reportStaleResult(isCurrent, diagnostic, epoch) },
            { readCachedAgents(isCurrent, linkType) },
            { cachedBytes: ByteArray -> applyDevicePayload(key, linkType, cachedBytes) },
            { incoming: ByteArray ->
                recordPayload(isCurrent, requestTarget, linkType, key, requestLanguage, pageIndex, incoming)
            },
            false,
            { items: List<AgentVO>, source: FeatureSource -> syncAgents(linkType, diagnostic, items, source) }
        )
        // A non-authoritative result is logged here with whether any items came back, since no
        // authoritative completion exists for it.
        if (!result.isAuthoritative) {
            diagnostic.record(
                "completed",
                mapOf(
                    "outcome" to "not_authoritative",
                    "hasData" to (result.items != null).toString()
                )
            )
        }
        return AgentPageOutcome(
            result.toResult(true),
            result.source,
            pageRawCount,
            pageTotal,
            result.isAuthoritative
        )
    }
}
