package com.galnetra.work.sdk.aichat.remote.model

/** Reply envelope of a remote command relayed to a device. */
class RemoteCommandResponse {
    var success: Boolean = false
    var code: String? = null
    var message: String? = null
    var data: RemoteCommandData? = null
}
