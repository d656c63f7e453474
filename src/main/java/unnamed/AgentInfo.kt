package unnamed

/**
 * An agent the create-agent tool reports as created: its id and name, description, workspace, tool
 * list, and the status and session lines when the report has them.
 */
data class AgentInfo(
    val id: String,
    val name: String,
    val description: String,
    val workspace: String,
    val tools: String,
    val status: String?,
    val sessionId: String?,
) {
    /** The report's status line says the agent is running; any other status counts as created. */
    val isRunning: Boolean
        get() = status.equals("running", ignoreCase = true)
}
