/*
 * Splits chat messages into rounds, one per user message, and routes tool messages to the round of
 * the message they refer to. groupMessages gives each message a round index by counting user
 * messages. It then maps reference keys (message, request, turn, iteration, call and parent ids)
 * to round indices through registerKey, dropping any key that points at two rounds, and looks up
 * each tool message's keys. Tool messages matching no round go into per-key partitions placed
 * before the regular rounds.
 */
package unnamed

import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.ToolCallSpec

object MessageGrouper {

    data class Partition(
        val roundId: String? = null,
        val messages: MutableList<ChatMessage> = mutableListOf(),
    )

    fun normalizeId(value: String?): String? {
        return value?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Keys come in priority order message, request, turn; the iteration key is added only when
     * none of those exists. Message ids starting with tc-assistant- or tc-result- are left out.
     */
    fun buildKeys(msg: ChatMessage): List<String> {
        val keys = buildList {
            normalizeId(msg.messageId)
                ?.takeIf { !it.startsWith("tc-assistant-") && !it.startsWith("tc-result-") }
                ?.let { add("message:$it") }
            normalizeId(msg.requestId)?.let { add("request:$it") }
            normalizeId(msg.turnId)?.let { add("turn:$it") }
            if (isEmpty()) {
                normalizeId(msg.iterationId)?.let { add("iteration:$it") }
            }
        }
        return keys
    }

    /**
     * A key seen for one round keeps that mapping. A different round makes it ambiguous for good,
     * so it is removed and every later registration of it is ignored. Registering the same round
     * again changes nothing.
     */
    private fun registerKey(
        ambiguousKeys: MutableSet<String>,
        mapping: MutableMap<String, Int>,
        key: String,
        roundIndex: Int,
    ) {
        if (key in ambiguousKeys) return
        val existing = mapping[key]
        when {
            existing == null -> mapping[key] = roundIndex
            existing != roundIndex -> {
                mapping.remove(key)
                ambiguousKeys.add(key)
            }
        }
    }

    fun groupMessages(messages: List<ChatMessage>): List<Partition> {
        val firstUserIdx = messages.indexOfFirst { it.role == Role.USER }
        val roundIndices = IntArray(messages.size)
        var userMsgOrdinal = 1

        messages.forEachIndexed { i, msg ->
            if (msg.role == Role.USER) userMsgOrdinal++
            roundIndices[i] = when {
                // Assistant messages before the first user message join round 1, the first user's
                // round; other roles before it stay in round 0. For roles ASSISTANT, USER, TOOL,
                // USER the indices are 1, 1, 1, 2 and rounds gets 3 entries. With no user message
                // firstUserIdx is -1, so every message lands in round 0.
                i < firstUserIdx && msg.role == Role.ASSISTANT -> 1
                else -> userMsgOrdinal - 1
            }
        }

        val rounds = MutableList(userMsgOrdinal) { Partition() }
        val unresolvedToolRounds = linkedMapOf<String, Partition>()

        val ambiguousKeys = mutableSetOf<String>()
        val messageRefToRoundIndex = linkedMapOf<String, Int>()
        messages.forEachIndexed { i, msg ->
            val ri = roundIndices[i]
            if (msg.role != Role.USER && msg.role != Role.ASSISTANT) return@forEachIndexed
            buildKeys(msg).forEach { key ->
                registerKey(ambiguousKeys, messageRefToRoundIndex, key, ri)
            }
            normalizeId(msg.iterationId)?.let { registerKey(ambiguousKeys, messageRefToRoundIndex, "iteration:$it", ri) }
            (msg.toolCalls ?: emptyList<ToolCallSpec>()).forEach { call ->
                normalizeId(call.id)?.let { registerKey(ambiguousKeys, messageRefToRoundIndex, "call:$it", ri) }
            }
            listOf(msg.id, msg.uniqueId, msg.clientId, msg.rowId, msg.messageId)
                .mapNotNull { normalizeId(it) }
                .forEach { id ->
                    registerKey(ambiguousKeys, messageRefToRoundIndex, "parent:$id", ri)
                    if (msg.role == Role.USER) {
                        registerKey(ambiguousKeys, messageRefToRoundIndex, "turn:$id", ri)
                    }
                }
        }

        messages.forEachIndexed { i, msg ->
            val ri = roundIndices[i]
            if (msg.role != Role.TOOL) {
                rounds[ri].messages.add(msg)
                return@forEachIndexed
            }

            val toolKeys = buildKeys(msg)
            val parentKey = normalizeId(msg.parentMessageId)?.let { "parent:$it" }
            val lookupKeys = listOfNotNull(
                normalizeId(msg.toolCallId)?.let { "call:$it" },
                parentKey,
            ) + toolKeys
            // The tool call id is tried first, then the parent id, then the tool message's own
            // keys; ambiguous keys were removed, so they never match.
            val targetIdx = lookupKeys.firstNotNullOfOrNull { messageRefToRoundIndex[it] }
            val unresolvedKey = toolKeys.firstOrNull() ?: parentKey
            when {
                targetIdx != null -> rounds[targetIdx].messages.add(msg)
                unresolvedKey != null -> {
                    val scopedKey = "${msg.conversationId}:$unresolvedKey"
                    unresolvedToolRounds.getOrPut(scopedKey) { Partition(roundId = "round_unresolved_tool:$scopedKey") }
                        .messages.add(msg)
                }
                else -> rounds[ri].messages.add(msg)
            }
        }

        val mergedRounds = (unresolvedToolRounds.values + rounds)
            .filter { it.messages.isNotEmpty() }
        mergedRounds.forEach { partition ->
            val userIdx = partition.messages.indexOfFirst { it.role == Role.USER }
            // Moves the first user message to the front of its partition when other messages
            // precede it.
            if (userIdx > 0) {
                val msg = partition.messages.removeAt(userIdx)
                partition.messages.add(0, msg)
            }
        }

        return mergedRounds
    }

}
