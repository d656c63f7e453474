package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode

/** Classification, retry and user-message rules for VPS session errors. */
object SessionErrorRules {
    private val SUCCESS_CODES = setOf("0", "200", "SUCCESS")
    private val SESSION_RET_CODES = setOf("FAIL_SYS_SESSION_EXPIRED", "FAIL_SYS_ILLEGAL_ACCESS_TOKEN", "FAIL_SYS_TOKEN_EXOIRED")
    private val RETRYABLE = setOf(
        RemoteErrorCode.NETWORK_ERROR.code, RemoteErrorCode.TIMEOUT.code, RemoteErrorCode.DEVICE_BUSY.code,
        RemoteErrorCode.WS_DISCONNECTED.code, RemoteErrorCode.EXECUTION_ERROR.code,
    )
    private const val BASE_BACKOFF_MS = 1_000L
    private const val MAX_BACKOFF_MS = 8_000L

    /** Ready only when signed in and not the same account that last failed with an account error. */
    fun accountReadyFor(ready: Boolean, accountId: String, lastAccountId: String?): Boolean =
        ready && accountId.isNotEmpty() && accountId != lastAccountId

    fun isRetryableCode(code: String): Boolean = code in RETRYABLE

    fun isReloginCode(code: String?): Boolean =
        code == RemoteErrorCode.AUTH_REQUIRED.code || code == RemoteErrorCode.AUTH_FAILED.code || code in SESSION_RET_CODES

    fun matchesAuthError(code: String?, message: String?): Boolean =
        isReloginCode(code) || message?.contains("not login", ignoreCase = true) == true ||
            message?.contains("session expired", ignoreCase = true) == true

    fun toUserMessage(code: String): String = when (code) {
        RemoteErrorCode.AUTH_REQUIRED.code, RemoteErrorCode.AUTH_FAILED.code -> "Please sign in again"
        RemoteErrorCode.TIMEOUT.code -> "The cloud computer took too long to start"
        RemoteErrorCode.NETWORK_ERROR.code -> "Network error, please try again"
        else -> "The cloud computer could not be started"
    }

    fun parseCode(raw: Any?): String? = raw?.toString()?.trim()?.takeUnless { it.isEmpty() || it == "null" }

    /** The error code of a failed prepare response, or null when it succeeded. */
    fun classifyApiFailure(isApiSuccess: Boolean, businessCode: String?, retCode: String?): String? = when {
        !isApiSuccess && retCode in SESSION_RET_CODES -> RemoteErrorCode.AUTH_REQUIRED.code
        !isApiSuccess -> RemoteErrorCode.NETWORK_ERROR.code
        businessCode == null || businessCode.uppercase() in SUCCESS_CODES -> null
        else -> businessCode
    }

    /** Delay before the next attempt, or null when the failure must not be retried. */
    fun backoffMs(retryCount: Int, errorCode: String, message: String?): Long? {
        if (!isRetryableCode(errorCode) || matchesAuthError(errorCode, message)) return null
        val shift = (retryCount - 1).coerceIn(0, 3)
        return (BASE_BACKOFF_MS shl shift).coerceAtMost(MAX_BACKOFF_MS)
    }
}
