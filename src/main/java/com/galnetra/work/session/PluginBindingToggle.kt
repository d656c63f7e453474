/*
 * Sends one "agent.pluginBindings.toggle" command for a plugin on an agent, optionally in a
 * conversation, and parses the reply as version 2 bindings; the refresh migration uses it as its
 * enable step.
 */
package com.galnetra.work.session

import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindingWire
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindings

internal class PluginBindingToggle(
    private val manager: RemoteControlManager,
    private val agentId: String,
    private val conversationId: String?
) {
    suspend operator fun invoke(pluginId: String): AgentPluginBindings {
        // The request always carries enabled = true, so this call only switches a plugin on;
        // getOrThrow rethrows a failed command to the caller.
        val response = manager.sendCommand(
            "agent.pluginBindings.toggle",
            AgentPluginBindingWire.params(agentId, conversationId) + mapOf(
                "pluginId" to pluginId,
                "enabled" to true,
            )
        ).getOrThrow()
        return AgentPluginBindingWire.parse(response, agentId, v2 = true)
    }
}
