package com.galnetra.work.sdk.aichat.remote.workspace

/** One node of a workspace tree as the gateway returns it: a file, or a directory with its children. */
class WsNode {
    var name: String? = null
    var path: String? = null
    var type: String? = null
    var children: List<WsNode>? = null
}
