/*
 * Immutable plugin record where only id and name are required. Other text fields default to empty
 * strings, groupId defaults to null, enabled defaults to true and the other flags default to
 * false.
 */
package unnamed

data class ComposePluginItem(
    val id: String,
    val name: String,
    val pluginCode: String = "",
    val manifestId: String = "",
    val displayName: String = "",
    val version: String = "",
    val description: String = "",
    val icon: String = "",
    val enabled: Boolean = true,
    val status: String = "",
    val unsupported: Boolean = false,
    val official: Boolean = false,
    val groupId: String? = null,
    val globalSkills: List<PluginGlobalSkill> = emptyList(),
    val supportsAli1688Authorization: Boolean = false,
)
