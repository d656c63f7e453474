package com.galnetra.work.sdk.aichat.remote.workspace

/** One entry of a workspace directory listing as the gateway returns it. */
class WsEntry {
    var name: String? = null
    var path: String? = null
    var type: String? = null
    var size: Long? = null
}
