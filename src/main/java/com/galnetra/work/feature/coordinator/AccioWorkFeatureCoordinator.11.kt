package com.galnetra.work.feature.coordinator

import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.FeatureSource
import com.galnetra.work.feature.cache.FeatureCacheStore
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.command.MetaManager
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.alibaba.fastjson.JSON
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.AccioWorkFeatureCacheResolver
import unnamed.Codec2
import unnamed.ConversationConverter
import unnamed.ConversationOptionsCache
import unnamed.FeatureScope
import unnamed.FeatureStateStore
import unnamed.LanguageManager
import unnamed.ModelVO
import unnamed.PageEndChecker
import unnamed.Skill

// This part of the AccioWorkFeatureCoordinator class covers reporting lost VPS session-list
// entries, link idle checks, incoming payload handling, page-completeness checks, account resets,
// conversation cache reads and writes, and the shared constants and nested types.
// Members used here and declared in other parts:
//   fun parseConversations(payload: ByteArray): List<ConversationVO>?
//   fun clearAll()
//   fun clearAccount(accountKey: String)
//   fun limitConversations(conversations: List<ConversationVO>): List<ConversationVO>
//   fun filterHiddenConversations(items: List<ConversationVO>): List<ConversationVO>
//   fun extractListJson(raw: String): String
class AccioWorkFeatureCoordinator(
    private val linkCoordinator: AccioWorkLinkCoordinator,
    private val metaManager: MetaManager,
) {
    private val cache = AccioWorkFeatureCacheResolver()
    private val cacheGate = FeatureStateStore(FeatureScope::cacheKey)
    private val pendingRefreshes = PendingFeatureRefreshRegistry()
    private val refreshLock = Mutex()
    private val agentCatalogMutex = Mutex()
    private val authoritativeMutex = Mutex()
    private val agentLock = Mutex()
    private val activeKeys = mutableSetOf<String>()
    private val cacheStore = FeatureCacheStore(
        mapOf(
            FeatureKind.AGENT to AgentFeatureCacheStore(
                cache = cache,
                cacheGate = cacheGate,
            ),
            FeatureKind.DEVICE to DeviceFeatureCacheStore(),
            FeatureKind.CONVERSATION to ConversationFeatureCacheStore(),
            FeatureKind.SKILL to SkillFeatureCacheStore(cache),
            FeatureKind.MODEL to ModelFeatureCacheStore(cache),
        ),
    )

    /**
     * All list coordinators share one refreshLock, cacheStore and pendingRefreshes registry, so
     * the account and global resets clear pending refreshes for every feature kind together.
     */
    private val deviceCoordinator = ListFeatureCoordinator<RcPcDevice>(
        timeoutKey = FeatureTimeoutKey.DEVICE,
        timeoutLogMessage = "[设备]获取Agent列表超时",
        cachedListReturnMode = CachedListReturnMode.RETURN_CACHE_DISPLAY,
        errorCoordinator = deviceErrorCoordinator,
        refreshLock = refreshLock,
        cacheStore = cacheStore,
        cache = cache,
        pendingRefreshes = pendingRefreshes,
    )

    private val modelCoordinator = ListFeatureCoordinator<ModelVO>(
        timeoutKey = FeatureTimeoutKey.MODEL,
        timeoutLogMessage = "[模型]获取Agent列表超时",
        cachedListReturnMode = CachedListReturnMode.RETURN_CACHE_DISPLAY,
        errorCoordinator = modelErrorCoordinator,
        refreshLock = refreshLock,
        cacheStore = cacheStore,
        cache = cache,
        pendingRefreshes = pendingRefreshes,
    )

    private val bundleCoordinator = ListFeatureCoordinator<Skill>(
        timeoutKey = FeatureTimeoutKey.SKILL,
        timeoutLogMessage = "[Skill]获取Agent列表超时",
        cachedListReturnMode = CachedListReturnMode.RETURN_CACHE_DISPLAY,
        errorCoordinator = bundleErrorCoordinator,
        refreshLock = refreshLock,
        cacheStore = cacheStore,
        cache = cache,
        pendingRefreshes = pendingRefreshes,
    )

    private val conversationLock = Mutex()

    private val conversationCoordinator = ListFeatureCoordinator<ConversationVO>(
        timeoutKey = FeatureTimeoutKey.CONVERSATION,
        timeoutLogMessage = "[会话]获取Agent列表超时",
        cachedListReturnMode = CachedListReturnMode.RETURN_CACHE_DISPLAY,
        errorCoordinator = conversationErrorCoordinator,
        refreshLock = refreshLock,
        cacheStore = cacheStore,
        cache = cache,
        pendingRefreshes = pendingRefreshes,
    )

    suspend fun reportVpsSessionListLossIfNeeded(
        scope: FeatureScope,
        serverItems: List<ConversationVO>,
    ) {
        // With no cached first entry or an empty local list, nothing is compared and no event is
        // sent.
        val cached = cacheStore.read(scope, 1) ?: return
        val localItems = parseConversations(cached.payload)
            ?.takeIf { it.isNotEmpty() }
            ?: return
        val serverIds = serverItems.mapTo(hashSetOf()) { it.id }
        // 服务端返回第一页满页时，只比较相同时间窗口内的 cid，避免本地历史会话造成假丢失。
        val comparableLocalIds = if (serverItems.size >= 20) {
            val oldestServerSession = serverItems.minOfOrNull { it.updatedAt } ?: 0L
            localItems
                .filter { it.updatedAt > oldestServerSession }
                .mapTo(hashSetOf()) { it.id }
        } else {
            localItems.mapTo(hashSetOf()) { it.id }
        }
        // These are the local ids the server did not return. Server-only ids are ignored.
        val lostIds = comparableLocalIds - serverIds
        if (lostIds.isEmpty()) return

        WorkTelemetry.emitEvent(
            "vps_session_list_loss",
            mapOf(
                "rcLinkType" to "VPS",
                "serverCount" to serverItems.size,
                "localCount" to localItems.size,
                "lostCount" to lostIds.size,
                "lostCidSet" to lostIds.sorted().joinToString("|"),
            ),
        )
    }

    /**
     * A link counts as idle only when it has no agents and is not marked complete.
     */
    fun isLinkIdle(linkType: RcLinkType): Boolean {
        val status = AccioWorkRuntime.getLinkStatusFlow(linkType).value
        return status.agentList.isEmpty() && !status.isComplete
    }

    fun handleIncomingPayload(payload: ByteArray, scope: FeatureScope, linkType: RcLinkType) {
        val targetSessionId = Codec2.readSessionId(payload) ?: return
        val targetLanguage = Codec2.readLanguage(payload) ?: return

        // Payloads for a scope other than the current agent scope, or for another language, are
        // dropped so stale results do not overwrite current options.
        val currentScope = cache.resolveFeatureScope(linkType, FeatureKind.AGENT)
        if (
            currentScope?.cacheKey != scope.cacheKey ||
            targetLanguage != LanguageManager.currentLanguage()
        ) {
            return
        }

        val sessionId = linkCoordinator.getRemoteManager(linkType).getCurrentSessionId()
        // With no current session, the digest is kept only as the display digest and is not tied
        // to any session id.
        if (sessionId.isNullOrBlank()) {
            val digest = Codec2.readDigest(payload)
            if (digest != null) {
                ConversationOptionsCache.storeDisplayDigest(
                    json = digest,
                    rcLinkType = linkType,
                    accountId = scope.accountKey,
                    language = targetLanguage,
                )
            }
            return
        }

        if (targetSessionId != sessionId) {
            return
        }

        // For the current session, a payload without a digest only triggers a change notification,
        // and the stored options stay as they are.
        val digest = Codec2.readDigest(payload)
            ?: run {
                ConversationOptionsCache.notifyIfChanged(
                    linkType,
                    sessionId,
                    scope.accountKey,
                    targetLanguage,
                )
                return
            }

        ConversationOptionsCache.storeTargetOptions(
            json = digest,
            rcLinkType = linkType,
            targetSessionId = targetSessionId,
            accountId = scope.accountKey,
            language = targetLanguage,
        )
    }

    /**
     * 为缺少 id 的 Agent 补上 id：
     * - 已有非空 id 的保持不变
     * - 否则取非空的 agentId 写入 id 键，agentId 也为空时不写入
     * 解析失败时原样返回。
     */
    fun normalizeAgentIds(raw: String): String {
        // Any parse or write error returns the input unchanged. Entries that are not objects are
        // skipped.
        return runCatching {
            // This return leaves the whole function with the raw input when the array parses to
            // null.
            val arr = com.alibaba.fastjson.JSON.parseArray(raw) ?: return raw
            for (i in 0 until arr.size) {
                val obj = arr[i] as? com.alibaba.fastjson.JSONObject ?: continue
                val rawId = obj.getString("id")
                if (!rawId.isNullOrBlank()) continue
                val agentId = obj.getString("agentId")?.takeIf { it.isNotBlank() } ?: continue
                obj.put("id", agentId)
            }
            arr.toJSONString()
        }.getOrDefault(raw)
    }

    /**
     * 判断一页 Agent 分页数据是否已经到末页。
     */
    fun isPageComplete(
        outcome: AgentPageOutcome,
        pageIndex: Int,
        fetchedCount: Int,
    ): Boolean {
        if (outcome.result.isSuccess && outcome.source == FeatureSource.COMMAND &&
            (outcome.pageRawCount ?: 0) > 0 && pageIndex + 1 >= 10
        ) {
            outcome.total
        }
        // Whether this is the last page is decided by PageEndChecker from success, command source,
        // raw page count, fetched count, total and page index.
        return PageEndChecker.isLastPage(
            outcome.result.isSuccess,
            outcome.source == FeatureSource.COMMAND,
            outcome.pageRawCount,
            fetchedCount,
            outcome.total,
            pageIndex,
        )
    }

    fun resetForAccount(previousAccountId: String?) {
        // A null or blank id clears nothing. The trimmed id is mapped through FeatureScope so the
        // key matches the stored account keys.
        val accountKey = previousAccountId?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { FeatureScope.forAccount(it).accountKey }
            ?: return
        clearAccount(accountKey)
        pendingRefreshes.removeForAccount(accountKey)
        cacheGate.removeByAccountKey(accountKey)
    }

    fun resetAll() {
        clearAll()
        pendingRefreshes.clear()
        cacheGate.clear()
    }

    /**
     * 在当前会话作用域与空间 epoch 仍与预期一致时，用给定会话覆盖会话列表缓存。
     */
    internal suspend fun overwriteConversations(
        linkType: RcLinkType,
        conversations: List<ConversationVO>,
        expectedKey: String?,
        expectedEpoch: Long,
    ) {
        // The scope and epoch are rechecked under the lock so a write started before an account or
        // space switch is dropped instead of landing in the new scope.
        conversationLock.withLock {
            val scope = cache.resolveFeatureScope(linkType, FeatureKind.CONVERSATION) ?: return@withLock
            if (scope.cacheKey != expectedKey || cache.getSpaceEpoch() != expectedEpoch) {
                return@withLock
            }
            // Hidden items are removed before conversion and limiting, so the limit counts only
            // visible conversations.
            val hiddenFiltered = filterHiddenConversations(conversations)
            val normalized = ConversationConverter.convert(hiddenFiltered)
            val cached = limitConversations(normalized)
            val json = JSON.toJSONString(cached)
            conversationCoordinator.writeCache(
                scope,
                cached,
                json.toUtf8Bytes(),
            )
        }
    }

    /** 解析 JSON 数组为会话列表，解析失败时返回空列表 */
    internal fun parseConversationsJson(raw: String): List<ConversationVO> {
        val normalized = extractListJson(raw)
        // A parse failure or a null array both yield an empty list, never null.
        return runCatching { JSON.parseArray(normalized, ConversationVO::class.java) }
            .getOrDefault(emptyList())
            .orEmpty()
    }

    fun getCachedConversations(linkType: RcLinkType): List<ConversationVO>? {
        // This reads through the display scope, not the fetch scope. It returns null when no scope
        // resolves or no snapshot exists.
        val scope = cache.resolveDisplayFeatureScope(linkType, FeatureKind.CONVERSATION) ?: return null
        return cacheGate.snapshotOrNull(scope)?.value as List<ConversationVO>?
    }

    data class AgentPageOutcome(
        val result: Result<List<com.alibaba.fastjson.JSONObject>>,
        val source: FeatureSource?,
        val pageRawCount: Int?,
        val total: Int?,
        val authoritativeSuccess: Boolean,
    )

    companion object {
        private const val DEFAULT_PAGE_LIMIT = 200
        const val DEFAULT_KEY = "0"
    }

    /** UTF-8 编码字符串为字节数组 */
    private fun String.toUtf8Bytes(): ByteArray = toByteArray(StandardCharsets.UTF_8)

    /** UTF-8 字节数组还原字符串 */
    private fun ByteArray.decodePayload(): String = String(this, StandardCharsets.UTF_8)
}
