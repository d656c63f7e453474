/*
 * Sorts items into titled sections in a fixed order using one generic routine, groupItems. Each
 * build function supplies a group table, a fallback id and a way to read an item's group id. Items
 * with a null or unknown id go into the fallback group, and groups left empty produce no section.
 */
package unnamed

import android.content.Context
import com.galnetra.android.app.R
import com.galnetra.work.runtime.vo.AgentVO

/**
 * Work 页分组分区：按预定义分组列表与 ID→labelRes 映射，
 * 将 AgentVO / 插件 / Skill 划分为分组节。
 *
 * - Agent 与插件固定 3 组：市场推荐 / 团队 / 我的；Skill 为 团队 / 其他
 * - 分组标签只接 string resource；不做 groupName 兜底
 * - 同一 item 重复调用 = 重新执行，天然无状态，无缓存
 */
object WorkGroupPartitioner {

    // ==== Agent 分组 ====
    data class GroupEntry(val id: String, val titleResId: Int)

    /**
     * Agents file personal items under "personal", while plugins use "mine". Both ids show the
     * same work_group_mine title.
     */
    private val AGENT_GROUPS = listOf(

        GroupEntry("market",             R.string.work_group_market),
        GroupEntry("team",              R.string.work_group_team),
        GroupEntry("personal", R.string.work_group_mine),
    )

    private val PLUGIN_GROUPS = listOf(
        GroupEntry("market", R.string.work_group_market),
        GroupEntry("team", R.string.work_group_team),
        GroupEntry("mine", R.string.work_group_mine),
    )

    private val SKILL_GROUPS = listOf(
        GroupEntry("team", R.string.work_skill_group_team),
        GroupEntry("other", R.string.work_skill_group_other),
    )

    fun buildAgentGroups(
        context: Context,
        agents: List<AgentVO>,
        isTeamSpace: Boolean,
    ): List<GroupSection<AgentVO>> {
        /**
         * An agent whose groupId is null or not in AGENT_GROUPS is placed in "market".
         */
        return groupItems(
            context = context,
            groups = AGENT_GROUPS,
            items = agents,
            fallbackGroupId = "market",
        ) { it.groupId }
    }

    fun buildPluginGroups(
        context: Context,
        plugins: List<ComposePluginItem>,
        isTeamSpace: Boolean,
    ): List<GroupSection<ComposePluginItem>> {
        return groupItems(
            context = context,
            groups = PLUGIN_GROUPS,
            items = plugins,
            fallbackGroupId = "market",
        ) { it.groupId }
    }

    // ==== Skill 分组 ====

    fun buildSkillGroups(
        context: Context,
        skills: List<Skill>,
        isTeamSpace: Boolean,
    ): List<GroupSection<Skill>> {
        // 团队空间按 skill 的 groupId 分区，其余情况全部归入 "other"
        return if (isTeamSpace) {
            // In team space each skill's own groupId is used, and any id other than "team" or
            // "other" falls back to "other".
            groupItems(
                context = context,
                groups = SKILL_GROUPS,
                items = skills,
                fallbackGroupId = "other",
                groupIdOf = { it.groupId },
            )
        } else {
            // Outside team space every skill is placed in "other", so at most one section is
            // returned.
            groupItems(
                context = context,
                groups = SKILL_GROUPS,
                items = skills,
                fallbackGroupId = "other",
                groupIdOf = { "other" },
            )
        }
    }

    // ==== 通用分组实现 ====

    private fun <T> groupItems(
        context: Context,
        groups: List<GroupEntry>,
        items: List<T>,
        fallbackGroupId: String,
        groupIdOf: (T) -> String?,
    ): List<GroupSection<T>> {
        // Seeding the map from the table lets the containsKey check accept only configured ids.
        val grouped = linkedMapOf<String, MutableList<T>>()
        for (group in groups) {
            grouped[group.id] = mutableListOf()
        }
        for (item in items) {
            val groupId = groupIdOf(item) ?: fallbackGroupId
            // Example: an agent with groupId "vip" is not in the map, so it goes to "market".
            val targetGroupId = if (grouped.containsKey(groupId)) groupId else fallbackGroupId
            // Every fallback id used in this file is in its own table, so getOrPut finds an
            // existing list here.
            grouped.getOrPut(targetGroupId) { mutableListOf() }.add(item)
        }
        // Sections follow the table order, and within each section items keep their input order.
        // Titles are read with context.getString on each call. Empty input gives an empty list.
        return groups.mapNotNull { group ->
            val groupItems = grouped[group.id].orEmpty()
            if (groupItems.isEmpty()) {
                null
            } else {
                GroupSection(
                    group.id,
                    context.getString(group.titleResId),
                    groupItems,
                )
            }
        }
    }
}
