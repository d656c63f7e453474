/*
 * Describes what happens after an agent install finishes: opening the agent or sending a query,
 * optionally with a skill code.
 */
package com.galnetra.work.agentinstall

data class AgentInstallAfterInstallAction(
    val type: String,
    val query: String? = null,
    val skillCode: String? = null
) {
    companion object {
        const val TYPE_OPEN_AGENT = "openAgent"
        const val TYPE_SEND_QUERY = "sendQuery"

        val validTypes: Set<String> = setOf(TYPE_OPEN_AGENT, TYPE_SEND_QUERY)
    }
}
