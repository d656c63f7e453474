package com.galnetra.work.sdk.aichat.remote.model

/** Token that lets this app open the websocket link to one paired PC. */
class RcConnectionToken {
    var connectionToken: String? = null
}
