/*
 * Turns flat conversation lists into the ordered sidebar rows: group headers, task rows, loading
 * placeholders and show-more rows. Conversations are grouped by date bucket, by project path or by
 * agent. Each public builder first splits out pinned conversations and emits them as one section
 * at the top. For each group it then derives a display count from loaded and server counts minus
 * the pinned ones, decides expansion and emits that group's rows. The builders write the pinned
 * flag on the ConversationVO objects they receive. Project mode relies on a caller-owned
 * SortState, passed into every call, to keep group order stable between rebuilds.
 */
package com.galnetra.work.sidebar

import android.content.Context
import com.galnetra.android.app.R
import com.galnetra.work.home.adapter.AccioWorkHomeAdapter.RowItem
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.store.SessionStatusStore
import java.util.Locale
import unnamed.DateBucket
import unnamed.RelativeDateFormatter

/**
 * 侧边栏 RowItem 构建器，负责对话列表展示层拼装。
 *
 * 支持按日期、按项目、按运行时三种排序模式，统一处理：
 * - 分组展开/折叠状态
 * - 排序
 * - 分页截断 + showMore 按钮
 * - PINNED_KEY 虚拟分组注入
 */
class SidebarRowBuilder(private val context: Context) {

    companion object {
        /**
         * Group key for conversations whose path is null or blank in project mode; that group is
         * always sorted last and gets no folder icon or plus button.
         */
        const val NO_GROUP_KEY = "__none__"
        /**
         * Key of the pinned section header, checked against the collapsed set like any other group
         * key.
         */
        const val PINNED_KEY = "__pinned__"
        const val DEFAULT_VISIBLE_COUNT = 5
    }

    /**
     * One project group with its frozen sort time and first-seen sequence number, which is what
     * the group comparator in buildProjectRows sorts on.
     */
    data class ProjectGroupSnapshot(
        val key: String,
        val conversations: List<ConversationVO>,
        val sortTime: Long,
        val sortOrder: Int
    )

    /** 分组排序的稳定状态 */
    class SortState {
        /**
         * Sort time recorded the first time a group key is seen; getOrPut never overwrites it, so
         * a group keeps its position until reset is called.
         */
        val sortTimes = LinkedHashMap<String, Long>()
        /**
         * First-seen sequence number per group key, used as the final tiebreak when sort times are
         * equal.
         */
        val sortOrders = LinkedHashMap<String, Int>()
        private var nextOrder = 0
        /**
         * Post-increment returns the current value and then advances it, so successive calls give
         * 0, 1, 2 and so on.
         */
        fun nextOrder(): Int = nextOrder++
        fun reset() { sortTimes.clear(); sortOrders.clear(); nextOrder = 0 }
    }

    // ════ 通用辅助方法 ════

    /**
     * 分组展开状态统一判定。
     *
     * 一旦用户手动折叠，所有场景立即尊重 collapsed。
     * 否则：已有加载数据的分组展开；已全部加载时展开；
     * 其余仅当分组键在 expandedWithoutKey 中时展开。
     */
    private fun isGroupExpanded(
        groupKey: String,
        loadedCount: Int,
        totalCount: Int,
        collapsed: Set<String>,
        expandedWithoutKey: Set<String>
    ): Boolean {
        // Branch order matters because a collapsed key wins even over loaded data. For example,
        // with loadedCount 0 and totalCount 12, the group expands only when its key is in
        // expandedWithoutKey.
        return when {
            groupKey in collapsed -> false
            loadedCount > 0 -> true
            loadedCount >= totalCount -> true
            groupKey in expandedWithoutKey -> true
            else -> false
        }
    }

    /**
     * 将对话列表按 pinned 键拆分为置顶和非置顶。
     * @return Pair(pinnedConvs, unpinnedConvs)，pinnedConvs 已按 updatedAt 降序排列
     */
    private fun splitPinned(
        conversations: List<ConversationVO>,
        pinnedKeys: Set<String>
    ): Pair<List<ConversationVO>, List<ConversationVO>> {
        // With no pinned ids the input list itself is returned as the unpinned half, without
        // copying.
        if (pinnedKeys.isEmpty()) return Pair(emptyList(), conversations)
        val pinned = mutableListOf<ConversationVO>()
        val unpinned = mutableListOf<ConversationVO>()
        for (conv in conversations) {
            // Pinning is matched on conversation id; the sort below is stable, so pinned items
            // with equal updatedAt keep their input order.
            if (conv.id in pinnedKeys) pinned.add(conv) else unpinned.add(conv)
        }
        pinned.sortByDescending { it.updatedAt }
        return pinned to unpinned
    }

    /**
     * 注入 PINNED_KEY 虚拟分组（公共逻辑）。
     * @return 是否添加了置顶分组
     */
    private fun appendPinnedSection(
        rowItems: MutableList<RowItem>,
        pinnedConvs: List<ConversationVO>,
        collapsed: Set<String>,
        sessionsNeedingPermission: Set<String>,
        sessionStatuses: Map<String, SessionStatusStore.SessionStatus>,
        agentMap: Map<String, AgentVO>
    ): Boolean {
        // Returning false with no rows added lets callers give isFirst to the first real group
        // header instead.
        if (pinnedConvs.isEmpty()) return false
        for (conv in pinnedConvs) {
            // Sets the flag on the shared objects; the builders reset it to false on every
            // unpinned conversation, so a conversation unpinned since the last build does not keep
            // a stale flag.
            conv.pinned = true
        }
        // The pinned section bypasses isGroupExpanded: it is expanded unless collapsed, and shows
        // all its items with no show-more or loading row.
        val isCollapsed = PINNED_KEY in collapsed
        rowItems.add(
            RowItem.GroupHeader(
                groupKey = PINNED_KEY,
                label = context.getString(R.string.work_pinned),
                isFirst = true,
                expanded = !isCollapsed,
                showPlusButton = false,
                count = pinnedConvs.size,
            )
        )
        if (!isCollapsed) {
            for (conv in pinnedConvs) {
                // A conversation with no status entry renders as neither streaming nor unread.
                val status = sessionStatuses[conv.id]
                rowItems.add(
                    RowItem.Task(
                        task = conv,
                        pinned = true,
                        hasPermission = conv.id in sessionsNeedingPermission,
                        streaming = status?.streamingAlias ?: false,
                        unread = status?.unreadAlias ?: false,
                        showAvatar = true,
                        agent = agentMap[conv.agentId]
                    )
                )
            }
        }
        return true
    }

    /**
     * 添加"显示更多"行（如果有更多数据）。
     */
    private fun addShowMoreRow(
        rowItems: MutableList<RowItem>,
        groupKey: String,
        loadedCount: Int,
        totalCount: Int
    ) {
        // Loaded 5 of a total of 12 adds the row; loaded 12 of 12 adds nothing.
        if (loadedCount < totalCount) {
            rowItems.add(
                RowItem.ShowMore(
                    groupKey = groupKey,
                    label = context.getString(R.string.work_show_more_short)
                )
            )
        }
    }

    // ════ 按日期排序 ════

    /**
     * 按日期排序模式构建 RowItem 列表。
     */
    fun buildDateRows(
        conversations: List<ConversationVO>,
        dateCounts: Map<String, Int>,
        pinned: Set<String>,
        collapsed: Set<String>,
        expIncomplete: Set<String>,
        permissionCids: Set<String>,
        statuses: Map<String, SessionStatusStore.SessionStatus>,
        visibleCounts: Map<String, Int>,
        agentMap: Map<String, AgentVO>,
        loadingKeys: Set<String>
    ): List<RowItem> {
        val (pinnedConvs, unpinned) = splitPinned(conversations, pinned)
        // Newest first, so each date bucket list below is already in recency order.
        val sorted = unpinned.sortedByDescending { it.updatedAt }

        // 按日期桶（今天/昨天/更早）分组，保持已排序顺序
        val buckets = mutableMapOf<String, MutableList<ConversationVO>>()
        for (conv in sorted) {
            conv.pinned = false
            // Pinned and unpinned conversations are bucketed the same way, so the pinned tally
            // below lines up with the dateCounts keys.
            val bucket = DateBucket.fromTimestamp(conv.updatedAt)
            buckets.getOrPut(bucket.key) { mutableListOf() }.add(conv)
        }

        // 统计每个分组已加载的置顶对话数，用于从分组 count 中扣除
        val pinnedPerGroup = mutableMapOf<String, Int>()
        for (conv in pinnedConvs) {
            val bucket = DateBucket.fromTimestamp(conv.updatedAt)
            pinnedPerGroup[bucket.key] = (pinnedPerGroup[bucket.key] ?: 0) + 1
        }

        // 已加载分组与仅有 count 的分组合并后，按桶顺序（今天→昨天→更早）排列
        val orderedBuckets = (buckets.keys + dateCounts.keys).toList().map { key ->
            DateBucket.fromKey(key) to (buckets[key] ?: emptyList())
        }.sortedBy { it.first.order }

        val rowItems = mutableListOf<RowItem>()
        // isFirst is true only when no pinned section was emitted.
        val isFirst = !appendPinnedSection(rowItems, pinnedConvs, collapsed, permissionCids, statuses, agentMap)

        var firstInAgent = isFirst
        for ((bucket, convs) in orderedBuckets) {
            val total = (dateCounts[bucket.key] ?: 0)
            // 减去已在置顶区加载的该分组对话数
            val adjustedTotal = total - (pinnedPerGroup[bucket.key] ?: 0)
            // The max covers server counts that lag behind loaded data. With 10 today, 2 pinned
            // today and 3 loaded, the header shows 8; with 9 loaded it shows 9.
            val displayTotal = maxOf(convs.size, adjustedTotal)
            // Groups with nothing to show emit no rows and do not take the isFirst flag.
            if (displayTotal == 0) continue
            val isExpanded = isGroupExpanded(bucket.key, convs.size, displayTotal, collapsed, expIncomplete)

            rowItems.add(RowItem.GroupHeader(
                groupKey = bucket.key,
                label = formatBucketLabel(bucket),
                isFirst = firstInAgent,
                expanded = isExpanded,
                count = displayTotal
            ))

            if (isExpanded) {
                // While a group is loading and empty, only a placeholder is shown. Once some rows
                // are loaded, a trailing placeholder replaces the show-more row until loading
                // ends.
                if (bucket.key in loadingKeys && convs.isEmpty()) {
                    rowItems.add(RowItem.GroupLoading(bucket.key))
                } else {
                    for (conv in convs) {
                        val status = statuses[conv.id]
                        rowItems.add(RowItem.Task(
                            task = conv,
                            pinned = conv.pinned,
                            hasPermission = conv.id in permissionCids,
                            streaming = status?.streamingAlias ?: false,
                            unread = status?.unreadAlias ?: false,
                            showAvatar = true,
                            agent = agentMap[conv.agentId]
                        ))
                    }
                    if (bucket.key in loadingKeys) {
                        rowItems.add(RowItem.GroupLoading(bucket.key))
                    } else {
                        addShowMoreRow(rowItems, bucket.key, convs.size, displayTotal)
                    }
                }
            }

            // Cleared only after a header was emitted, so exactly the first visible group is
            // marked first.
            firstInAgent = false
        }
        return rowItems
    }

    // ════ 按项目排序 ════

    /**
     * 按项目排序模式构建 RowItem 列表。
     */
    fun buildProjectRows(
        conversations: List<ConversationVO>,
        projectCounts: Map<String, Int>,
        pinned: Set<String>,
        collapsed: Set<String>,
        expIncomplete: Set<String>,
        permissionCids: Set<String>,
        statuses: Map<String, SessionStatusStore.SessionStatus>,
        visibleCounts: Map<String, Int>,
        agentMap: Map<String, AgentVO>,
        loadingKeys: Set<String>,
        sortState: SortState,
        showPlusButton: Boolean = true
    ): List<RowItem> {
        val (pinnedConvs, unpinned) = splitPinned(conversations, pinned)
        val sorted = unpinned.sortedByDescending { it.updatedAt }

        for (conv in sorted) {
            conv.pinned = false
        }

        // 按项目路径分组
        val groups = sorted.groupBy { it.path.takeUnless { p -> p.isNullOrBlank() } ?: NO_GROUP_KEY }

        // 统计每个分组已加载的置顶对话数，用于从分组 count 中扣除
        val pinnedPerGroup = pinnedConvs.groupBy { it -> it.path.takeUnless { p -> p.isNullOrBlank() } ?: NO_GROUP_KEY }
            .mapValues { it.value.size }

        // 增量排序：每个分组的排序时间与序号在首次出现时记录，之后保持稳定
        val sortedGroups = (groups.keys + projectCounts.keys).toList()
            .map { key ->
                val convs = groups[key] ?: emptyList()
                // A group known only from projectCounts has no loaded items and gets time 0.
                val ts = convs.maxOfOrNull { conv -> conv.updatedAt } ?: 0L
                // The first sighting fixes the sort time. If A is first seen at 100 and B at 200,
                // B sorts above A. A later conversation at 300 in A does not move A until
                // sortState is reset.
                val groupTs = sortState.sortTimes.getOrPut(key) { ts }
                val groupOrder = sortState.sortOrders.getOrPut(key) { sortState.nextOrder() }
                ProjectGroupSnapshot(key, convs, groupTs, groupOrder)
            }
            .sortedWith(compareBy<ProjectGroupSnapshot> { it.key == NO_GROUP_KEY }
                .thenByDescending { it.sortTime }
                .thenBy { it.sortOrder })

        val rowItems = mutableListOf<RowItem>()
        val isFirst = !appendPinnedSection(rowItems, pinnedConvs, collapsed, permissionCids, statuses, agentMap)

        // 分组关联的 agent：取列表中第一条 agent 存在且未卸载的对话，找不到时为 null
        val groupAgentIds = (groups.keys + projectCounts.keys).associateWith { key ->
            val convs = groups[key] ?: emptyList()
            convs.find {
                val agent = agentMap[it.agentId]
                agent != null && agent.status != "uninstalled"
            }?.agentId
        }

        var firstInAgent = isFirst
        for (group in sortedGroups) {
            val key = group.key
            val convs = group.conversations
            val total = projectCounts[key] ?: 0
            val adjustedTotal = total - (pinnedPerGroup[key] ?: 0)
            val displayTotal = maxOf(convs.size, adjustedTotal)
            if (displayTotal == 0) continue
            // Shows the last path segment for either separator after trimming trailing ones:
            // "/home/u/proj/" gives "proj" and "C:\work\app" gives "app".
            val title = if (key == NO_GROUP_KEY) context.getString(R.string.work_no_workspace) else key.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')
            val groupAgentId = groupAgentIds[key]
            val isProjectGroup = key != NO_GROUP_KEY
            val isExpanded = isGroupExpanded(key, convs.size, displayTotal, collapsed, expIncomplete)

            rowItems.add(RowItem.GroupHeader(
                groupKey = key,
                label = title,
                isFirst = firstInAgent,
                expanded = isExpanded,
                showFolderIcon = isProjectGroup,
                showPlusButton = isProjectGroup && showPlusButton,
                defaultAgentId = groupAgentId,
                count = displayTotal
            ))

            if (isExpanded) {
                // 分组展开状态渲染对话
                if (key in loadingKeys && convs.isEmpty()) {
                    rowItems.add(RowItem.GroupLoading(key))
                } else {
                    for (conv in convs) {
                        val status = statuses[conv.id]
                        rowItems.add(RowItem.Task(
                            task = conv,
                            pinned = conv.pinned,
                            hasPermission = conv.id in permissionCids,
                            streaming = status?.streamingAlias ?: false,
                            unread = status?.unreadAlias ?: false,
                            showAvatar = true,
                            agent = agentMap[conv.agentId]
                        ))
                    }
                    if (key in loadingKeys) {
                        rowItems.add(RowItem.GroupLoading(key))
                    } else {
                        addShowMoreRow(rowItems, key, convs.size, displayTotal)
                    }
                }
            }

            firstInAgent = false
        }
        return rowItems
    }

    // ════ 辅助方法 ════

    private fun getCurrentLocale(): Locale =
        context.resources.configuration.locales[0] ?: Locale.getDefault()

    private fun formatBucketLabel(bucket: DateBucket): String {
        return RelativeDateFormatter.formatBucket(
            bucket,
            locale = getCurrentLocale(),
            todayLabel = context.getString(R.string.work_date_bucket_today),
            yesterdayLabel = context.getString(R.string.work_date_bucket_yesterday),
            olderLabel = context.getString(R.string.work_date_bucket_older)
        )
    }

    // ════ 按运行时排序 ════

    /**
     * 按运行时排序模式构建 RowItem 列表。
     * 排序规则：有对话的运行时优先，同组按最新对话的 updated_at 降序，再按 agent.id 升序。
     */
    fun buildAgentRows(
        agents: List<AgentVO>,
        conversations: List<ConversationVO>,
        counts: Map<String, Int>,
        pinned: Set<String>,
        collapsed: Set<String>,
        expIncomplete: Set<String>,
        permissionCids: Set<String>,
        statuses: Map<String, SessionStatusStore.SessionStatus>,
        visibleCounts: Map<String, Int>,
        loadingKeys: Set<String>,
        showPlusButton: Boolean = true
    ): List<RowItem> {
        val (pinnedConvs, unpinned) = splitPinned(conversations, pinned)
        val sorted = unpinned.sortedByDescending { it.updatedAt }
        // Same reset as the other modes, so only the pinned section carries pinned rows.
        for (conv in sorted) { conv.pinned = false }

        val agentIdToConvs = sorted.groupBy { it.agentId }

        // Counts pinned conversations per agent id so they can be subtracted from that agent's
        // server count.
        val pinnedPerAgent = pinnedConvs.groupingBy { it.agentId }.eachCount()

        // Long.MIN_VALUE for an agent without conversations keeps it below any real timestamp
        // under the descending order.
        fun latestConvUpdatedAt(convs: List<ConversationVO>?): Long =
            convs?.mapNotNull { it.updatedAt }?.maxOrNull() ?: Long.MIN_VALUE

        // Booleans sort false first, so agents with loaded conversations come before agents
        // without.
        val latestAgentNameComparator = compareBy<AgentVO> {
            agentIdToConvs[it.id].isNullOrEmpty()
        }
        // Uninstalled agents get no group at all, even when they have conversations or a count.
        val sortedAgents = agents
            .filter { it.status != "uninstalled" }
            .sortedWith(
                latestAgentNameComparator
                    .thenByDescending { latestConvUpdatedAt(agentIdToConvs[it.id]) }
                    .thenBy { it.id }
            )

        val rowItems = mutableListOf<RowItem>()

        // agentId → AgentVO 映射，供置顶区查找对话所属 agent
        val agentMap = agents.associateBy { it.id }
        val isFirst = !appendPinnedSection(rowItems, pinnedConvs, collapsed, permissionCids, statuses, agentMap)

        var firstInMode = isFirst
        for (agent in sortedAgents) {
            val agentConvs = agentIdToConvs[agent.id] ?: emptyList()
            val total = counts[agent.id] ?: 0
            val adjustedTotal = total - (pinnedPerAgent[agent.id] ?: 0)
            val displayTotal = maxOf(agentConvs.size, adjustedTotal)
            if (displayTotal == 0) continue

            val isExpanded = isGroupExpanded(agent.id, agentConvs.size, displayTotal, collapsed, expIncomplete)

            // 运行时分组头部
            rowItems.add(RowItem.Header(
                agent,
                firstInMode,
                true,
                isExpanded,
                showPlusButton,
                displayTotal
            ))

            if (isExpanded) {
                if (agent.id in loadingKeys && agentConvs.isEmpty()) {
                    rowItems.add(RowItem.GroupLoading(agent.id))
                } else {
                    for (conv in agentConvs) {
                        val status = statuses[conv.id]
                        // Task rows here leave showAvatar and agent to RowItem.Task's defaults,
                        // since the group header already names the agent.
                        rowItems.add(RowItem.Task(
                            task = conv,
                            pinned = conv.pinned,
                            hasPermission = conv.id in permissionCids,
                            streaming = status?.streamingAlias ?: false,
                            unread = status?.unreadAlias ?: false
                        ))
                    }
                    if (agent.id in loadingKeys) {
                        rowItems.add(RowItem.GroupLoading(agent.id))
                    } else {
                        addShowMoreRow(rowItems, agent.id, agentConvs.size, displayTotal)
                    }
                }
            }
            firstInMode = false
        }

        return rowItems
    }
}
