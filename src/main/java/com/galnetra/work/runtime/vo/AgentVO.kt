/*
 * Holds one agent's data as mutable properties with defaults, annotated @Keep so the class and its
 * members survive code shrinking. installedAtMs asks the origin for its parsed time and falls back
 * to Long.MIN_VALUE.
 */
package com.galnetra.work.runtime.vo

import androidx.annotation.Keep

@Keep
class AgentVO {
    var id: String = ""
    var name: String = ""
    var agentType: String? = null
    var description: String? = null
    var sourcePluginId: String? = null
    var templateId: String? = null
    var dynamicAvatar: String? = null
    var avatarUrl: String? = null
    var avatar: String? = null
    var dynamicAvatarHeaderImg: String? = null
    /**
     * When null, installedAtMs returns Long.MIN_VALUE, so in an ascending sort these agents come
     * before any agent with a known time.
     */
    var origin: AgentOriginVO? = null
    var groupId: String? = null
    var packageCode: String? = null
    var requiredPluginIds: List<String>? = null
    var pluginIds: List<String>? = null
    var createdAt: Long = 0L
    var status: String? = null
    var defaultProject: AgentDefaultProjectVO? = null
    var model: AgentModelVO? = null
    var hasConversationOptions: Boolean? = null

    var isWorking: Boolean = false

    /**
     * Install time in epoch ms from [AgentOriginVO.installedAtMs], or
     * [Long.MIN_VALUE] when it is unknown.
     */
    fun installedAtMs(): Long = origin?.installedAtMs() ?: Long.MIN_VALUE
}
