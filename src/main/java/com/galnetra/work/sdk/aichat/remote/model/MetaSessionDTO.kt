/*
 * Every field is nullable and starts null, so any value the meta store leaves out stays null and
 * callers must handle it. The class has no behaviour, and @Keep keeps its members through code
 * shrinking.
 */
package com.galnetra.work.sdk.aichat.remote.model

import androidx.annotation.Keep

/** A conversation's meta record as the meta store returns it after create/update. */
@Keep
class MetaSessionDTO {
    var sessionId: String? = null
    var teamId: String? = null
    var name: String? = null
    var type: String? = null
    var status: String? = null
    var mode: String? = null
    var pinned: Int? = null
    var state: Long? = null
    var updatedAtMs: Long? = null
    var refAgentId: String? = null
    var refAgentName: String? = null
    var refAgentIcon: String? = null
    var groupId: String? = null
    var archivedAtMs: Long? = null
    var imSourceMeta: String? = null
    var version: Long? = null
}
