package com.galnetra.work.sdk.aichat.remote.model

/**
 * A failed remote command or pairing call, carrying the wire error code.
 */
class RemoteCommandException(
    val errorCode: String,
    message: String?,
) : Exception(message) {

    /** Whether the server marked the failure as retryable; null when it said nothing. */
    var isRetryable: Boolean? = null
        private set

    /** Seconds the server asks the client to wait before trying again (refused connections). */
    var retryAfterSeconds: Long = 0L
        private set

    /** The MTOP ret code behind the failure, when it came from an MTOP call. */
    var rawMtopCode: String? = null

    /** The business message of the response body, unfiltered. */
    var rawBusinessMessage: String? = null

    constructor(errorCode: String, message: String?, isRetryable: Boolean?) : this(errorCode, message) {
        this.isRetryable = isRetryable
    }

    constructor(code: String, message: String?, retryAfterSeconds: Long = 0L) : this(code, message) {
        this.retryAfterSeconds = retryAfterSeconds
    }

    constructor(code: RemoteErrorCode) : this(code.code, code.code)
}
