package unnamed

import com.microsoft.identity.nativeauth.statemachine.results.SignOutResult

/**
 * SignOutErrorResult is a [SignOutResult] representing a failed sign out action.
 *
 * @property errorType [String] error type.
 * @property error [String] error code.
 * @property errorMessage [String] error message.
 * @property exception [Exception] exception if applicable.
 * @property correlationId [String] correlation ID for this request.
 * @property errorCodes list of error codes, if any.
 */
class SignOutErrorResult (
    override val errorType: String? = null,
    override val error: String? = null,
    override val errorMessage: String?,
    override val correlationId: String,
    override val errorCodes: List<Int>? = null,
    override var exception: Exception? = null
) : BaseAuthResult(
    errorType = errorType,
    error = error,
    errorMessage = errorMessage,
    correlationId = correlationId,
    exception = exception,
    errorCodes = errorCodes
), SignOutResult
