package com.galnetra.work.session

import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindings

/** The plugin calls a chat session sends to the remote side over its link's manager. */
object AccioWorkPluginSkillSessionApi {
    /** The plugins bound to [agentId] in the chat [conversationId]; fails when the remote side reports none. */
    suspend fun listChatPluginBindings(
        manager: RemoteControlManager,
        agentId: String,
        conversationId: String,
    ): AgentPluginBindings =
        manager.getPluginBindings(agentId, conversationId).getOrThrow()
            ?: error("No plugin bindings for the conversation")
}
