/*
 * Runs a caller-supplied home action only when the agent id is not blank, and reports whether it
 * ran.
 */
package unnamed

internal object AgentHomeNavigator {
    fun openHomeForAgent(agentId: String, openHome: () -> Unit): Boolean {
        return if (agentId.isBlank()) {
            false
        } else {
            openHome()
            true
        }
    }
}
