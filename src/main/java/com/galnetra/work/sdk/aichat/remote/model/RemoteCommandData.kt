package com.galnetra.work.sdk.aichat.remote.model

/** The data part of a remote command reply; [result] is whatever the device answered. */
class RemoteCommandData {
    var result: Any? = null
}
