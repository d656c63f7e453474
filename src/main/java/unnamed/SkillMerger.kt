/*
 * Merges base skills with global skills from plugins that are selected, enabled and supported.
 * Plugin skills win name clashes, and the first plugin to claim a trimmed name keeps it.
 */
package unnamed

object SkillMerger {
    fun mergeSkills(
        baseSkills: List<Skill>,
        pluginCatalog: List<ComposePluginItem>,
        effectivePluginIds: Set<String>
    ): List<Skill> {
        val pluginGlobalSkills = LinkedHashMap<String, Skill>()
        pluginCatalog.forEach { plugin ->
            if (plugin.id in effectivePluginIds && plugin.enabled && !plugin.unsupported) {
                plugin.globalSkills.forEach skillLoop@{ entry ->
                    val name = entry.name.trim().toString()
                    // Blank names and entries whose scope is not exactly "global" are skipped.
                    if (name.isEmpty() || entry.scope != "global") return@skillLoop
                    pluginGlobalSkills.putIfAbsent(
                        name,
                        Skill(
                            id = "${plugin.id}:$name",
                            name = name,
                            description = entry.description,
                            official = plugin.official
                        )
                    )
                }
            }
        }
        val nameSet = hashSetOf<String>()
        val merged = baseSkills.filter {
            val key = it.name.trim().toString()
            // With base names "a", " a", "b" and plugin skill "b", only the first "a" survives,
            // since nameSet.add returns false for repeats.
            key.isNotEmpty() && key !in pluginGlobalSkills && nameSet.add(key)
        }
        // Kept base skills come first, then plugin skills in discovery order.
        return merged + pluginGlobalSkills.values
    }
}
