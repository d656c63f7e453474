/*
 * Holds a skill's name, with an optional description and scope.
 */
package unnamed

data class PluginGlobalSkill(val name: String, val description: String = "", val scope: String = "")
