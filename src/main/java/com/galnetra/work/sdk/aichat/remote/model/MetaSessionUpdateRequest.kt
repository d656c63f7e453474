/*
 * Mutable session holder with a subset of MetaSessionCreateRequest's fields and the same defaults.
 */
package com.galnetra.work.sdk.aichat.remote.model

import androidx.annotation.Keep

@Keep
class MetaSessionUpdateRequest {
    var sessionId: String = ""
    var teamId: String = "0"
    var name: String? = null
    var status: String? = null
    var mode: String? = null
    var pinned: Int? = null
    var state: Long? = null
    var archivedAtMs: Long? = null
}
