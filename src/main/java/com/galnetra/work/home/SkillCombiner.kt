/*
 * Builds one agent's skill list from its entry in the group map, the runtime detail's plugins and
 * a list of strings.
 */
package com.galnetra.work.home

import com.galnetra.work.runtime.AccioWorkRuntime
import unnamed.ComposePluginItem
import unnamed.SkillMerger
import unnamed.Skill

internal class SkillCombiner(private val agentId: String) {
    suspend operator fun invoke(
        map: Map<String, AccioWorkRuntime.GroupState?>,
        state: AccioWorkRuntime.DetailState?,
        list: List<String>,
    ): List<Skill> {
        val merger = SkillMerger
        val groupState = map[agentId]
        var skills: List<Skill>? = if (groupState != null) groupState.skills else null
        if (skills == null) {
            skills = emptyList()
        }
        var plugins: List<ComposePluginItem>? = null
        if (state != null) {
            plugins = state.plugins
        }
        // A missing group, null skills or a null state each become an empty list, and duplicate
        // strings collapse when turned into a set.
        return merger.mergeSkills(skills, if (plugins == null) emptyList() else plugins, list.toSet())
    }
}
