/*
 * Pairs a command's end with its request id and attempt counts. Success holds the response and
 * Failure the throwable. asResult drops the id and counts and turns the outcome into a Kotlin
 * Result that carries the response or the throwable.
 */
package com.galnetra.work.sdk.aichat.remote.model

/** How a remote command ended, with the attempts it took. */
sealed class RemoteCommandOutcome {
    abstract val requestId: String
    abstract val attemptCount: Int
    abstract val retryCount: Int

    class Success(
        val response: RemoteCommandResponse,
        override val requestId: String,
        override val attemptCount: Int,
        override val retryCount: Int,
    ) : RemoteCommandOutcome()

    class Failure(
        val failure: Throwable,
        override val requestId: String,
        override val attemptCount: Int,
        override val retryCount: Int,
    ) : RemoteCommandOutcome()

    fun asResult(): Result<RemoteCommandResponse> = when (this) {
        is Success -> Result.success(response)
        is Failure -> Result.failure(failure)
    }
}
