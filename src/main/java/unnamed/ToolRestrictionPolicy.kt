package unnamed

/**
 * No tool is restricted.
 */
object ToolRestrictionPolicy {
    /**
     * Always returns false, whatever toolName is given.
     */
    fun getRestrictionNavUrl(toolName: String): Boolean = false
}
