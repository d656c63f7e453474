package unnamed

import com.microsoft.identity.nativeauth.statemachine.results.SignInSubmitPasswordResult

/**
 * The state result of a failed "Sign In submit password" API call.
 *
 * @property errorType the type of error
 * @property error the error value indicating a generic failure
 * @property errorMessage the message corresponding to the error value
 * @property errorCodes the error codes (if any) corresponding to the error value
 * @property correlationId the correlation ID corresponding to the API call
 * @property exception the exception (if any) causing this result
 */
internal class SignInSubmitPasswordErrorResult(
    override val errorType: String? = null,
    override val error: String? = null,
    override val errorMessage: String?,
    override val correlationId: String,
    override val errorCodes: List<Int>? = null,
    override var exception: Exception? = null,
) : SignInSubmitPasswordResult, BaseAuthResult(
    errorType = errorType,
    error = error,
    errorMessage = errorMessage,
    correlationId = correlationId,
    exception = exception,
    errorCodes = errorCodes
) {

    /**
     * Compares errorType only, case-sensitively. A null errorType, the default, gives false.
     */
    fun isInvalidCredentials(): Boolean =
        errorType == "invalid_credentials"
}
