/*
 * The lifecycle states of a transport connection. Only Failed carries data: a reason string and an
 * optional error code that defaults to null.
 */
package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode

sealed interface TransportConnectionState {
    data object Disconnected : TransportConnectionState
    data object Connecting : TransportConnectionState
    data object Connected : TransportConnectionState
    data class Failed(
        val reason: String,
        val errorCode: RemoteErrorCode? = null,
    ) : TransportConnectionState
}
