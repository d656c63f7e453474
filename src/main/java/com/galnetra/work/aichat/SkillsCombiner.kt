/*
 * Computes the chat's skills by merging the group skills stored under the view model's lastContent
 * key with the runtime plugin catalog and referenced plugin ids.
 */
package com.galnetra.work.aichat

import com.galnetra.work.runtime.AccioWorkRuntime
import unnamed.Skill
import unnamed.SkillMerger

internal fun combineSkills(
    runtimeGroupSkills: Map<String, AccioWorkRuntime.GroupState?>,
    runtimeDetail: AccioWorkRuntime.DetailState?,
    referencedPluginIds: List<String>,
    viewModel: AIChatViewModel
): List<Skill> {
    // A missing key or a null group gives an empty base list.
    val stateSkills = runtimeGroupSkills[viewModel.lastContent]?.skills ?: emptyList()
    val runtimePlugins = runtimeDetail?.plugins ?: emptyList()
    // Referenced ids go in as a set, so duplicate ids collapse before merging.
    return SkillMerger.mergeSkills(
        baseSkills = stateSkills,
        pluginCatalog = runtimePlugins,
        effectivePluginIds = referencedPluginIds.toSet()
    )
}
