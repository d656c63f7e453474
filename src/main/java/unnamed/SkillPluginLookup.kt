/*
 * Looks up skills and plugins in caller-supplied lists by a trimmed identifier, returning the
 * first match and null for blank input.
 */
package unnamed

object SkillPluginLookup {

    fun findSkill(skillId: String, skills: List<Skill>): Skill? {
        val normalizedId = skillId.trim()
        if (normalizedId.isEmpty()) return null
        return skills.firstOrNull { it.id == normalizedId }
    }

    fun findPlugin(pluginCode: String, plugins: List<ComposePluginItem>): ComposePluginItem? {
        val normalizedCode = pluginCode.trim()
        if (normalizedCode.isEmpty()) return null
        // A plugin matches if the code equals its id, pluginCode, manifestId or name; list order
        // decides between several matches.
        return plugins.firstOrNull { plugin ->
            plugin.id == normalizedCode ||
                plugin.pluginCode == normalizedCode ||
                plugin.manifestId == normalizedCode ||
                plugin.name == normalizedCode
        }
    }

    fun resolveSkill(skillId: String, skills: List<Skill>): Skill? {
        // An unknown id yields a placeholder named after the id, so null comes back only for a
        // blank id.
        return findSkill(skillId, skills) ?: createPlaceholderSkill(skillId)
    }

    fun createPlaceholderSkill(skillId: String): Skill? {
        val normalizedId = skillId.trim()
        if (normalizedId.isEmpty()) return null
        return Skill(
            id = normalizedId,
            name = normalizedId
        )
    }
}
