/*
 * The messages a transport can carry: a typed Frame with a method and JSON payload, an Event whose
 * fields may be null, or Chat raw frame text.
 */
package com.galnetra.work.sdk.aichat.remote

import com.alibaba.fastjson.JSONObject

sealed interface TransportMessage {
    data class Frame(
        val type: String,
        val method: String,
        val payload: JSONObject,
    ) : TransportMessage

    data class Event(
        val method: String?,
        val payload: JSONObject?,
    ) : TransportMessage

    data class Chat(
        val rawFrame: String,
    ) : TransportMessage
}
