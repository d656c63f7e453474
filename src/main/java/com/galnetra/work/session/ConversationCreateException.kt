package com.galnetra.work.session

import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse

/**
 * Thrown when creating a conversation fails.
 *
 * The [response] is kept so callers can inspect it; its `message` becomes the
 * exception message.
 */
class ConversationCreateException(val response: RemoteCommandResponse) :
    IllegalStateException(response.message ?: "conversation create failed")
