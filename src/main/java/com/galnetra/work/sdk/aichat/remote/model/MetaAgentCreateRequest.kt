/*
 * Mutable holder of agent fields; @Keep stops code shrinking from removing or renaming the class
 * and its members.
 */
package com.galnetra.work.sdk.aichat.remote.model

import androidx.annotation.Keep

@Keep
class MetaAgentCreateRequest {
    var agentId: String = ""
    /**
     * agentId starts empty and teamId "0"; every other field stays null until assigned.
     */
    var teamId: String = "0"
    var name: String? = null
    var description: String? = null
    var avatar: String? = null
    var agentType: String? = null
    var source: String? = null
    var templateId: String? = null
    var creator: String? = null
    var hubVisibility: String? = null
}
