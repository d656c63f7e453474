/*
 * Allows a tool name only when it is non-empty and outside the excluded set; whitespace-only names
 * still pass.
 */
package unnamed

/**
 * 全局工具名过滤：名称为空或在黑名单中的工具不放行。
 */
object ToolNameFilter {
    val sourcingExcludedTools = setOf(
        "sessions_spawn",
        "sessions_send",
        "ask_user",
        "permission"
    )

    fun isAllowedTool(toolName: String): Boolean {
        return toolName.isNotEmpty() && toolName !in sourcingExcludedTools
    }
}
