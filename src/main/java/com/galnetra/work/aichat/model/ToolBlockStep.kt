/*
 * Models each step of a tool block as one of three cases: a tool call with its optional result
 * message, text with an optional source key, or a reasoning message.
 */
package com.galnetra.work.aichat.model

import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Status
import com.galnetra.work.sdk.aichat.model.ToolCallSpec

sealed class ToolBlockStep {
    /**
     * A null result is never finished, and only a Boolean true under is_placeholder in the
     * metadata marks a result as a placeholder.
     */
    data class Tool(val call: ToolCallSpec, val result: ChatMessage?) : ToolBlockStep() {
        // Failed or aborted results count as finished; otherwise the result must be complete and not a placeholder
        val finished: Boolean
            get() = result?.let {
                (it.status == Status.FAILED || it.status == Status.ABORTED) ||
                    !(it.streaming || it.status == Status.PENDING || it.status == Status.SENDING) &&
                    it.metadata?.get("is_placeholder") != true
            } ?: false
    }

    data class Content(
        val text: String,
        val sourceKey: String? = null,
    ) : ToolBlockStep()

    data class Reasoning(val message: ChatMessage) : ToolBlockStep()
}
