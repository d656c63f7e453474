/*
 * Holds the remote error codes that callers may retry; isRetryable is a plain membership test on
 * that set, exposed to Java as a static field and method.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode

object NetworkErrorCodes {
    @JvmField
    val RETRYABLE_CODES = setOf(
        RemoteErrorCode.DEVICE_OFFLINE.code,
        RemoteErrorCode.NETWORK_ERROR.code,
        RemoteErrorCode.AUTH_FAILED.code,
        RemoteErrorCode.PERMISSION_DENIED.code,
        RemoteErrorCode.CONNECTION_REFUSED.code,
    )

    @JvmStatic
    fun isRetryable(errorCode: String?): Boolean = errorCode in RETRYABLE_CODES
}
