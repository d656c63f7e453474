package com.galnetra.work.aichat

/** Thrown when a send targets a conversation whose session can no longer be updated. */
class SessionOutOfUpdateException(message: String? = null) : IllegalStateException(message)
