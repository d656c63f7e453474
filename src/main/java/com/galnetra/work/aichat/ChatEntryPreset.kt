package com.galnetra.work.aichat

/**
 * The entry preset a chat route carries (`preset` query parameter): the prompt the input box is
 * prefilled with. A missing or blank key is no preset.
 */
data class ChatEntryPreset(val prompt: String?) {
    companion object {
        private val NONE = ChatEntryPreset(null)

        fun of(key: String?): ChatEntryPreset =
            key?.trim()?.takeIf { it.isNotEmpty() }?.let { ChatEntryPreset(it) } ?: NONE
    }
}
