/*
 * Maps role names to chat roles.
 */
package com.galnetra.work.sdk.aichat.model

/**
 * 回话角色枚举
 */
enum class Role {
    USER, ASSISTANT, TOOL, SYSTEM;

    companion object {
        /**
         * Matching ignores case and accepts req and res as aliases of user and assistant. A null
         * or unknown value, such as "bot", falls back to ASSISTANT.
         */
        fun fromString(value: String?): Role = when (value?.lowercase()) {
            "req", "user" -> USER
            "res", "assistant" -> ASSISTANT
            "tool" -> TOOL
            "system" -> SYSTEM
            else -> ASSISTANT
        }
    }
}
