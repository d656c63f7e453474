/*
 * Turns an "Agent created successfully" message into an AgentInfo by reading "Key: value" lines,
 * and parseAgent only delegates to parseAgentCreated.
 */
package unnamed

fun parseAgent(content: String): AgentInfo? = parseAgentCreated(content)

fun parseAgentCreated(content: String): AgentInfo? {
    if (!content.contains("Agent created successfully")) return null

    val lines = content.lines()
    // Trimmed value after the first line starting with the prefix, or "" if there is none
    fun findLine(prefix: String): String = lines.find { it.startsWith(prefix) }?.substring(prefix.length)?.trim() ?: ""

    val id = findLine("ID: ")
    val name = findLine("Name: ")
    // ID and Name are required, so a message missing either yields null, while Status and Session
    // become null when their trimmed value is empty.
    if (id.isEmpty() || name.isEmpty()) return null

    return AgentInfo(
        id = id,
        name = name,
        description = findLine("Description: "),
        workspace = findLine("Workspace: "),
        tools = findLine("Tools: "),
        status = findLine("Status: ").ifEmpty { null },
        sessionId = findLine("Session: ").ifEmpty { null },
    )
}
