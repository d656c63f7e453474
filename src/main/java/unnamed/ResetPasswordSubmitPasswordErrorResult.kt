/*
 * Error result for the reset-password submit step. It passes its fields up to BaseAuthResult and
 * sorts the failure by exact, case-sensitive matches on errorType.
 */
package unnamed

import com.microsoft.identity.nativeauth.statemachine.results.ResetPasswordSubmitPasswordResult

class ResetPasswordSubmitPasswordErrorResult(
    override val errorType: String? = null,
    override val error: String? = null,
    override val errorMessage: String?,
    override val correlationId: String,
    override val errorCodes: List<Int>? = null,
    val subError: String? = null,
    override var exception: Exception? = null
) : BaseAuthResult(
    errorType = errorType,
    error = error,
    errorMessage = errorMessage,
    correlationId = correlationId,
    exception = exception,
    errorCodes = errorCodes
), ResetPasswordSubmitPasswordResult {

    /**
     * False when errorType is null, as is every check below.
     */
    val isInvalidPassword: Boolean
        get() = errorType == "invalid_password"

    val isInvalidUsername: Boolean
        get() = errorType == "invalid_username"

    val isPasswordResetFailed: Boolean
        get() = errorType == "password_reset_failed"
}
