package com.galnetra.work.session

/**
 * Chat sessions launched from the home and not opened yet, by session id, agent key and launch
 * id, each with the trace id of its launch funnel. Taking one removes it.
 */
object PendingChatSessions {
    data class PendingChatSession(
        val sessionId: String?,
        val agentKey: String?,
        val launchId: String,
        val traceId: String,
    )

    private val sessions = ArrayList<PendingChatSession>()

    @Synchronized
    fun take(sessionId: String?, agentKey: String?, launchId: String): PendingChatSession? {
        val match = sessions.firstOrNull {
            it.launchId == launchId && it.sessionId == sessionId && it.agentKey == agentKey
        } ?: return null
        sessions.remove(match)
        return match
    }
}
