/*
 * Records which option a history conversation is bound to, with blank ids and names treated as
 * null; unresolved keeps only the id, and resolveOption builds a new resolved value.
 */
package com.galnetra.work.aichat

internal data class HistoryConversationOptionBinding(
    val optionId: String?,
    val displayName: String?,
    val resolved: Boolean,
) {
    companion object {
        fun unresolved(optionId: String?): HistoryConversationOptionBinding {
            return HistoryConversationOptionBinding(
                optionId = optionId?.takeIf { it.isNotBlank() },
                displayName = null,
                resolved = false,
            )
        }
    }

    fun resolveOption(
        optionId: String?,
        displayName: String?,
    ): HistoryConversationOptionBinding {
        val resolvedOptionId = optionId?.takeIf { it.isNotBlank() }
        // A name is kept only alongside a non-blank id, so a blank id leaves both fields null
        // while resolved is still true.
        val resolvedDisplayName = displayName?.takeIf { it.isNotBlank() }?.takeIf { resolvedOptionId != null }
        return HistoryConversationOptionBinding(
            optionId = resolvedOptionId,
            displayName = resolvedDisplayName,
            resolved = true,
        )
    }
}
