package com.galnetra.work.sdk.aichat.remote.model

/** The data part of a remote command reply; [result] is whatever the device answered. */
class RemoteCommandData {
    var result: Any? = null
    /** Id of the request the reply answers, when the device sends one. */
    var requestId: String? = null
}
