/*
 * Suspends while feeding every transport connection state to ConnectionStateCollector until the
 * flow ends.
 */
package com.galnetra.work.sdk.aichat.store

import com.galnetra.work.sdk.aichat.remote.MessageTransport

internal suspend fun collectConnectionState(messageTransport: MessageTransport) {
    messageTransport.connectionState.collect(ConnectionStateCollector)
}
