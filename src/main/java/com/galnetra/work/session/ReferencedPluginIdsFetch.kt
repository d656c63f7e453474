/*
 * Fetches the ids of plugins referenced by an agent, optionally within a conversation, using one
 * "plugin.referenced.list" command.
 */
package com.galnetra.work.session

import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindingWire

internal class ReferencedPluginIdsFetch(
    private val manager: RemoteControlManager,
    private val agentId: String,
    private val conversationId: String?
) {
    suspend operator fun invoke(): List<String> {
        val response = manager.sendCommand(
            "plugin.referenced.list",
            mapOf("agentId" to agentId, "conversationId" to conversationId)
        ).getOrThrow()
        // The reply is parsed in the non-v2 format and only its plugin ids are returned;
        // getOrThrow rethrows a failed command.
        return AgentPluginBindingWire.parse(response, agentId, v2 = false).pluginIds
    }
}
