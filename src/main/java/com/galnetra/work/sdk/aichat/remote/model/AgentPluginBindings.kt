package com.galnetra.work.sdk.aichat.remote.model

import androidx.annotation.Keep

/** Plugin IDs bound to an Agent, with the optional revision and binding protocol version. */
@Keep
data class AgentPluginBindings(
    val agentId: String,
    val pluginIds: List<String>,
    val revision: Long?,
    val pluginBindingVersion: Int?
)
