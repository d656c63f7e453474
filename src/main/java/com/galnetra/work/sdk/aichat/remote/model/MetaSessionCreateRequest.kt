/*
 * Mutable holder of session fields, kept from shrinking by @Keep; every field except sessionId and
 * teamId starts null.
 */
package com.galnetra.work.sdk.aichat.remote.model

import androidx.annotation.Keep

@Keep
class MetaSessionCreateRequest {
    var sessionId: String = ""
    var teamId: String = "0"
    var name: String? = null
    var type: String? = null
    var status: String? = null
    var mode: String? = null
    /**
     * pinned and state are nullable numbers, so an unset value stays distinct from zero.
     */
    var pinned: Int? = null
    var state: Long? = null
    var updatedAtMs: Long? = null
    var refAgentId: String? = null
    var refAgentName: String? = null
    var refAgentIcon: String? = null
    var groupId: String? = null
    var archivedAtMs: Long? = null
    var imSourceMeta: String? = null
}
