/*
 * Turns the chat field-completion switch from the remote config group into a Boolean, falling back
 * to the ChatFieldCompletionFlags default.
 */
package com.galnetra.work.sdk.aichat.remote

import com.taobao.orange.OrangeConfig

class RemoteControlConfig : ChatFieldCompletionFlags {
    override val fieldCompletionEnabled: Boolean
        get() = readBooleanConfig(
            CHAT_FIELD_COMPLETION_ENABLED_KEY,
            ChatFieldCompletionFlags.EnabledFlags.fieldCompletionEnabled
        )

    private fun readBooleanConfig(key: String, default: Boolean): Boolean {
        val rawValue = runCatching {
            OrangeConfig.getInstance().getConfig(GROUP_NAME, key, "")
        }.getOrNull()?.trim()?.lowercase()
        // Case and surrounding spaces are ignored; a lookup that throws or holds any other text
        // yields the default.
        return when (rawValue) {
            "true" -> true
            "false" -> false
            else -> default
        }
    }

    companion object {
        private const val GROUP_NAME = "accio_remote_control"

        const val CHAT_FIELD_COMPLETION_ENABLED_KEY = "chat_field_completion_enabled"
    }
}
