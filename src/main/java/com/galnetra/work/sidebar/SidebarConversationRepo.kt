package com.galnetra.work.sidebar

import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import unnamed.ConversationConverter
import unnamed.ConversationListInput
import unnamed.DateBucket

/**
 * sidebar 会话仓库（无状态）
 *
 * 负责会话列表分页拉取、日期分组多页扫描、分组计数拉取，以及返回结果的纯映射
 * （[parseConversations] / [parseGroupCounts]）；缓存读写由
 * [com.galnetra.work.feature.coordinator.AccioWorkFeatureCoordinator] 负责。
 */
class SidebarConversationRepo {

    /**
     * 为日期分组逐页扫描会话列表。
     * 从 page=0 起逐页拉取，直到某页含"较早"分组的会话或已到最后一页
     * （优先以后端提供的 total 判断；total 缺失时按"整页满容量才再请求一页"判断），最多 [MAX_DATE_PAGES] 页。
     *
     * 请求失败或结果无法解析时停止扫描；一页都未取到则返回失败。
     * 结果按 id 去重、按 updatedAt 倒序后与 [existing] 合并。
     */
    suspend fun fetchConversationsForDateGrouping(
        linkType: RcLinkType,
        existing: List<ConversationVO> = emptyList(),
    ): Result<List<ConversationVO>> {
        val all = mutableListOf<ConversationVO>()
        var anyPageFetched = false
        var pageIndex = 0
        var totalHint: Int? = null
        var hitHistoryGroup = false
        while (pageIndex < MAX_DATE_PAGES) {
            // The outer getOrNull catches exceptions and the inner one catches a failed Result.
            // Either case ends the scan and keeps the pages already fetched.
            val response = runCatching {
                AccioWorkServices.sessionGateway.getConversationList(
                    ConversationListInput(
                        linkType = linkType,
                        type = "dm",
                        pageIndex = pageIndex,
                        pageSize = PAGE_SIZE,
                        excludeFrom = "im",
                        orderBy = "updatedAt",
                        order = "desc",
                    )
                )
            }.getOrNull()?.getOrNull() ?: break
            val pageResult = extractPageResult(response.data?.result) ?: break
            val (items, pageTotal, pageSize) = pageResult
            if (pageTotal != null) totalHint = pageTotal
            if (pageSize == 0 && !anyPageFetched) {
                // 第一页即为空 → 该 channel 没有会话，无需继续
                return Result.success(emptyList())
            }
            all.addAll(items)
            anyPageFetched = true
            if (!hitHistoryGroup) {
                // Results are ordered by updatedAt descending, so once a page holds an item in the
                // Older bucket, later pages hold only older items. The flag is never reset.
                hitHistoryGroup = items.any { value -> isInCurrentDateGroup(value.updatedAt) }
            }
            // 终止条件：已命中较早分组，或已抵达最后一页（以 total 为主停止信号；total 缺失时
            // fallback 到"page 满容量才再请一页"）
            val reachedEnd = totalHint?.let { total -> (pageIndex + 1) * PAGE_SIZE >= total }
                ?: (pageSize < PAGE_SIZE)
            if (hitHistoryGroup || reachedEnd) break
            pageIndex++
        }
        // Failure is returned only when no page succeeded; a scan that stops partway still returns
        // what it fetched as success.
        if (!anyPageFetched) return Result.failure(IllegalStateException("no date grouping pages fetched"))
        // distinctBy keeps the first copy of an id, which comes from the earliest page.
        val deduped = all.distinctBy { it.id }.sortedByDescending { it.updatedAt }
        // 与本地 existing 合并
        return Result.success(mergeConversations(deduped, existing))
    }

    suspend fun fetchGroupCounts(
        linkType: RcLinkType,
        groupBy: String? = null,
    ): Result<Map<String, Int>> {
        val coordinator = AccioWorkServices.featureCoordinator
        return coordinator.refreshConversationCounts(linkType, groupBy) {
            runCatching {
                val response = AccioWorkServices.sessionGateway.getConversationCountByAgent(
                    linkType,
                    groupBy,
                ).getOrThrow()
                // A response with success false becomes a failure of this Result.
                if (!response.success) {
                    throw IllegalStateException("conversation.countByAgent failed")
                }
                val rawResult = response.data?.result
                    ?: throw IllegalStateException("empty conversation.countByAgent result")
                parseGroupCounts(JSON.toJSONString(rawResult))
            }
        }
    }

    /** 拉取"特定 agent 下的会话"。 */
    suspend fun fetchMoreForAgent(
        linkType: RcLinkType,
        agentId: String,
        pageIndex: Int,
    ): Result<List<ConversationVO>> {
        // Unlike the date scan, a thrown exception or a failed Result is passed back to the caller
        // as a failure.
        val response = runCatching {
            AccioWorkServices.sessionGateway.getConversationList(
                ConversationListInput(
                    linkType = linkType,
                    type = "dm",
                    pageIndex = pageIndex,
                    pageSize = PAGE_SIZE,
                    agentId = agentId,
                    excludeFrom = "im",
                )
            )
        }.getOrElse { return Result.failure(it) }.getOrElse { return Result.failure(it) }
        // A missing result counts as an empty page, not as a failure.
        val rawResult = response.data?.result ?: return Result.success(emptyList())
        return Result.success(parseConversations(JSON.toJSONString(rawResult)))
    }

    /** 拉取"特定日期分组下的会话"。 */
    suspend fun fetchMoreForDate(
        linkType: RcLinkType,
        dateKey: String,
        pageIndex: Int,
    ): Result<List<ConversationVO>> {
        val response = runCatching {
            AccioWorkServices.sessionGateway.getConversationList(
                ConversationListInput(
                    linkType = linkType,
                    type = "dm",
                    pageIndex = pageIndex,
                    pageSize = PAGE_SIZE,
                    excludeFrom = "im",
                    orderBy = "updatedAt",
                    order = "desc",
                    dateKey = dateKey,
                )
            )
        }.getOrElse { return Result.failure(it) }.getOrElse { return Result.failure(it) }
        val rawResult = response.data?.result ?: return Result.success(emptyList())
        return Result.success(parseConversations(JSON.toJSONString(rawResult)))
    }

    /** 拉取"特定路径下的会话"。 */
    suspend fun fetchMoreForPath(
        linkType: RcLinkType,
        path: String,
        pageIndex: Int,
    ): Result<List<ConversationVO>> {
        // 无路径哨兵在请求时以空串表示
        val backendPath = if (path == NO_PATH_MARKER) "" else path
        val response = runCatching {
            AccioWorkServices.sessionGateway.getConversationList(
                ConversationListInput(
                    linkType = linkType,
                    type = "dm",
                    pageIndex = pageIndex,
                    pageSize = PAGE_SIZE,
                    excludeFrom = "im",
                    orderBy = "updatedAt",
                    order = "desc",
                    path = backendPath,
                )
            )
        }.getOrElse { return Result.failure(it) }.getOrElse { return Result.failure(it) }
        val rawResult = response.data?.result ?: return Result.success(emptyList())
        return Result.success(parseConversations(JSON.toJSONString(rawResult)))
    }

    suspend fun fetchRecentConversations(
        linkType: RcLinkType,
        existing: List<ConversationVO> = emptyList(),
    ): Result<List<ConversationVO>> {
        val coordinator = AccioWorkServices.featureCoordinator
        return coordinator.refreshConversations(
            linkType = linkType,
            existing = existing,
            forMessagePrefetch = false,
        )
    }

    /** 该时间戳所属日期分组是否为"较早"分组 */
    fun isInCurrentDateGroup(timestampMs: Long): Boolean =
        DateBucket.fromTimestamp(timestampMs).key == DateBucket.Older.key

    /**
     * 把 [pageItems] 合并到本地 [existing] 列表上：
     *   - 同 id 时采用 pageItems 里的版本
     *   - 其余 existing 条目保留，整体按 updatedAt 倒序
     */
    fun mergeConversations(
        pageItems: List<ConversationVO>,
        existing: List<ConversationVO>,
    ): List<ConversationVO> {
        if (existing.isEmpty()) return pageItems
        // When an id appears in both lists, the page version replaces the existing one.
        val pageIds = pageItems.mapTo(HashSet()) { it.id }
        val unchanged = existing.filter { it.id !in pageIds }
        return (pageItems + unchanged)
            .sortedByDescending { it.updatedAt }
    }

    /** 把 [raw] 解析为 [ConversationVO] 列表（request.raw 结果） */
    fun parseConversations(raw: String): List<ConversationVO> {
        val dtos = parseConversationArray(raw)
        return ConversationConverter.convert(dtos)
    }

    /** 把 [raw] 规整为数组文本后解析为未经转换的 [ConversationVO] 列表；解析失败返回空列表 */
    fun parseConversationArray(raw: String): List<ConversationVO> {
        val text = extractConversationArray(raw)
        return runCatching { JSON.parseArray(text, ConversationVO::class.java) }.getOrNull() ?: emptyList()
    }

    /**
     * 把一页结果拆成 (items, total, pageSize)：
     *   - 顶层 JSON array -> items 为转换后的列表, total = null, pageSize 为解析出的条数
     *   - 对象 -> 按 data -> [list, data, items, conversations, result] 查找数组，
     *     同层读 total（Number 或数字字符串）
     *   - 无法解析 -> null
     */
    fun extractPageResult(result: Any?): Triple<List<ConversationVO>, Int?, Int>? {
        // The result is serialized back to text so array and object shapes share one parse path.
        val raw = result?.let { JSON.toJSONString(it) } ?: return null
        val trimmed = raw.trim()
        if (trimmed.startsWith("[")) {
            val dtos = parseConversationArray(trimmed)
            // pageSize counts the parsed items before conversion, so the end-of-list check sees
            // the page as the server sent it.
            return Triple(ConversationConverter.convert(dtos), null, dtos.size)
        }
        if (!trimmed.startsWith("{")) return null
        return runCatching {
            // This return leaves extractPageResult itself with null, because runCatching is
            // inline.
            val obj = JSON.parseObject(trimmed) ?: return null
            val outer = obj["data"]
            // The data object is used only when it holds one of DATA_LIST_KEYS as an array or has
            // a total; otherwise the top level is read. With {"data":[...]}, data is not an
            // object, so the top level is read and its "data" array is found through the key list.
            val target = if (outer is JSONObject &&
                (DATA_LIST_KEYS.any { outer[it] is JSONArray } || outer.containsKey("total"))
            ) outer else obj
            // A total sent as "45" counts as 45. Any other value gives null, and the scan falls
            // back to the page-size rule.
            val total = when (val t = target["total"]) {
                is Number -> t.toInt()
                is String -> t.toIntOrNull()
                else -> null
            }
            // Keys are tried in order and the first one holding an array wins. If none does, the
            // result is an empty list with pageSize 0.
            val arrayText = DATA_LIST_KEYS.firstNotNullOfOrNull { key ->
                target[key]?.let { JSON.toJSONString(it).trim() }?.takeIf { it.startsWith("[") }
            } ?: "[]"
            val dtos = parseConversationArray(arrayText)
            Triple(ConversationConverter.convert(dtos), total, dtos.size)
        }.getOrNull()
    }

    /** 把 `conversation.list` 的 request.raw 结果规整为 JSON array 文本 */
    fun extractConversationArray(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.startsWith("[")) return trimmed
        // Text that is neither an array nor an object yields an empty array.
        if (!trimmed.startsWith("{")) return "[]"
        return runCatching {
            val obj = JSON.parseObject(trimmed) ?: return "[]"
            val outer = obj["data"]
            val data = if (outer is JSONObject &&
                (DATA_LIST_KEYS.any { outer[it] is JSONArray } || outer.containsKey("total"))
            ) outer else obj
            DATA_LIST_KEYS.firstNotNullOfOrNull { key ->
                data[key]?.let { JSON.toJSONString(it).trim() }?.takeIf { it.startsWith("[") }
            } ?: "[]"
        }.getOrDefault("[]")
    }

    /**
     * 把 conversation.countByAgent 的 request.raw 结果规整为 key -> count：
     *   - 若有 data 对象则读取 data，否则读取顶层
     *   - 过滤空白键、ok / data 键以及非正数的计数
     */
    fun parseGroupCounts(raw: String): Map<String, Int> {
        // This throws on unparsable input. Inside fetchGroupCounts it is caught by runCatching and
        // becomes a failure.
        val root = JSON.parseObject(raw)
            ?: throw IllegalStateException("invalid conversation.countByAgent result")
        val data = root.getJSONObject("data")
        val target = data ?: root
        val map = LinkedHashMap<String, Int>(target.size)
        for ((k, v) in target.entries) {
            // ok and data are envelope keys, not group counts.
            if (k.isBlank() || k == "ok" || k == "data") continue
            val n = when (v) {
                is Number -> v.toInt()
                is String -> v.toIntOrNull()
                else -> null
            } ?: continue
            // Zero and negative counts are dropped. LinkedHashMap keeps the keys in response
            // order.
            if (n > 0) map[k] = n
        }
        return map
    }

    fun getCachedConversations(linkType: RcLinkType): List<ConversationVO>? =
        AccioWorkServices.featureCoordinator.getCachedConversations(linkType)

    suspend fun loadConversationsFromCache(linkType: RcLinkType): List<ConversationVO>? =
        AccioWorkServices.featureCoordinator.peekConversationsFromDisk(linkType)

    companion object {
        const val TAG = "AccioWork-SidebarConversationRepo"
        const val PAGE_SIZE = 20

        /** 日期分组扫描的最大页数 */
        const val MAX_DATE_PAGES = 10

        /** 路径筛选里 "无路径" 项的哨兵值 */
        const val NO_PATH_MARKER = "__none__"

        // Because of @JvmField, Java code sees this as a plain static field.
        @JvmField
        val DATA_LIST_KEYS = listOf("list", "data", "items", "conversations", "result")
    }
}
