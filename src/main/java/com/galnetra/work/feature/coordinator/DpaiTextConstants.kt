package com.galnetra.work.feature.coordinator

/** Names of the remote channels the work feature coordinator reads from. */
object DpaiTextConstants {
    const val AI_CHAT_REMOTE_COMMAND = "ai_chat_remote_command"
    const val AGENT_PLATFORM = "agent_platform"
}
