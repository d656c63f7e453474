/*
 * Counts the distinct running conversations across the VPS and PC links before a space switch.
 * Each connected link is asked for its running sessions. After each answer, the session state and
 * link are compared with their values at the start, and any change aborts with an exception. Each
 * reply is parsed into conversation IDs, and the count of the union is returned.
 */
package com.galnetra.work.space

import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

object SpaceSwitchPreflight {
    suspend fun countRunningTasks(): Int {
        val startState = AccioWorkRuntime.instance.sessionStateFlow.value
        // Deduplicates across links: a conversation reported by both VPS and PC counts once.
        val ids = LinkedHashSet<String>()
        for (type in listOf(RcLinkType.VPS, RcLinkType.PC)) {
            // Disconnected links are skipped. With neither link connected, the result is 0 and no
            // command is sent.
            if (!AccioWorkRuntime.instance.isLinkConnected(type)) continue
            val manager = AccioWorkRuntime.instance.getManagerForLink(type)
            val targetDeviceId = manager.getTargetDeviceId()
            // A failed send throws out of the function instead of counting as zero. The timeout is
            // 15,000 ms.
            val response = manager.sendCommand("running.sessions", timeout = 15_000).getOrThrow()
            // The answer is only trusted if space and link stayed the same during the query
            val current = AccioWorkRuntime.instance.sessionStateFlow.value
            if (current.accountId != startState.accountId ||
                current.version != startState.version ||
                current.spaceId != startState.spaceId ||
                manager.getTargetDeviceId() != targetDeviceId ||
                !AccioWorkRuntime.instance.isLinkConnected(type)
            ) {
                throw IllegalStateException("Space changed during task check")
            }
            // The state check comes first, so a space change is reported even when the query also
            // failed.
            if (!response.success)
                throw IllegalStateException("Running task query failed")
            ids += parseConversationIds(response.data?.result)
        }
        return ids.size
    }

    /**
     * Accepts a JSONObject, a JSON string or a Map. Null or any other type throws, as does a
     * missing "sessions" array. An empty array yields an empty set.
     */
    fun parseConversationIds(raw: Any?): Set<String> {
        val root = when (raw) {
            is JSONObject -> raw
            is String -> JSON.parseObject(raw)
            else -> if (raw is Map<*, *>) JSON.toJSON(raw) as? JSONObject else null
        } ?: throw IllegalStateException("Invalid running task response")
        val sessions = root.getJSONArray("sessions")
            ?: throw IllegalStateException("Invalid running task response")
        return List(sessions.size) { index ->
            val id = sessions.getJSONObject(index)?.getString("conversationId")
            // A single entry without a non-blank conversationId rejects the whole response rather
            // than being skipped.
            if (id.isNullOrBlank()) throw IllegalStateException("Invalid running task ID")
            id
        }.toSet()
    }
}
