/*
 * Decides which chat messages to keep based on per-request completion states read from a JSON
 * result, possibly spread over several pages. parseRequestStates turns a result into states, and
 * mergeStatesOrNull or mergeStates combine pages. hasAllRequestStates checks that every message's
 * request has a state. filterIncompleteMessages then drops non-user messages whose request is
 * incomplete.
 */
package unnamed

import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

object ChatRequestStates {
    fun hasAllRequestStates(
        messages: List<ChatMessage>,
        states: List<RequestState>,
    ): Boolean {
        val stateIds = states.map { it.requestId }.toSet()
        // Blank ids are ignored, so messages without an id never need a state, and a list with no
        // ids passes.
        val requestIds = messages.mapNotNull { it.requestId?.trim()?.ifEmpty { null } }.toSet()
        if (requestIds.isEmpty()) return true
        return requestIds.all { it in stateIds }
    }

    fun filterIncompleteMessages(
        messages: List<ChatMessage>,
        states: List<RequestState>,
        classifiedIncomplete: Set<String>,
    ): List<ChatMessage> {
        val stateMap = states.associateBy { it.requestId }
        return messages.filter { message ->
            val requestId = message.requestId?.trim().orEmpty()
            if (requestId.isEmpty()) {
                true
            } else if (requestId in classifiedIncomplete && message.role != Role.USER) {
                false
            } else {
                val state = stateMap[requestId]
                // A message with no known state is kept; with a state, it is kept only if
                // completed or sent by the user.
                state == null || state.completed == true || message.role == Role.USER
            }
        }
    }

    fun mergeStates(pages: List<List<RequestState>>): List<RequestState> {
        val merged = linkedMapOf<String, Boolean>()
        pages.forEach { page ->
            page.forEach { state ->
                merged[state.requestId] = (merged[state.requestId] ?: state.completed) && state.completed
            }
        }
        return merged.map { RequestState(requestId = it.key, completed = it.value) }
    }

    fun mergeStatesOrNull(pages: List<List<RequestState>?>): List<RequestState>? {
        // One missing page makes the whole result null instead of a partial merge.
        if (pages.any { it == null }) return null
        return mergeStates(pages.filterNotNull())
    }

    fun parseRequestStates(result: Any?): List<RequestState>? {
        val root = when (result) {
            is JSONObject -> result
            is String -> try {
                JSON.parseObject(result)
            } catch (e: Exception) {
                null
            }
            else -> null
        } ?: return null
        // A missing key returns null, while a present but null array returns an empty list, so
        // callers can tell the two apart.
        if (!root.containsKey("requestStates")) return null
        val array = root.getJSONArray("requestStates") ?: return emptyList()
        return array.indices.mapNotNull { index ->
            val item = array.getJSONObject(index) ?: return@mapNotNull null
            val requestId = item.getString("requestId")?.trim().orEmpty()
            // Non-object items and items with a blank requestId are skipped; completed is true
            // only when the value is exactly true.
            if (requestId.isEmpty()) return@mapNotNull null
            RequestState(
                requestId = requestId,
                completed = item.getBoolean("completed") == true,
            )
        }
    }
}
