package unnamed

import com.microsoft.identity.nativeauth.statemachine.errors.BrowserRequiredError
import com.microsoft.identity.nativeauth.statemachine.results.SignUpSubmitPasswordResult

/**
 * Error result of submitting a password during sign-up.
 * This class is a subclass of ErrorResultBase and implements SignUpSubmitPasswordResult and BrowserRequiredError.
 * @property [errorType] The type of error thrown by the signup flow
 * @property [error] The error encountered by the signup flow
 * @property [errorMessage] The error message thrown by the signup flow
 * @property [correlationId] The correlation ID of the signup request
 * @property [errorCodes] The errorCodes returned from the signup flow
 * @property [subError] Subtype of the error, if any
 */
class SignUpPasswordError internal constructor(
    override val errorType: String? = null,
    override val error: String? = null,
    override val errorMessage: String?,
    override val correlationId: String,
    override val errorCodes: List<Int>? = null,
    val subError: String? = null,
    override var exception: Exception? = null
) : ErrorResultBase(
    errorType,
    error,
    errorMessage,
    correlationId,
    exception,
    errorCodes
), SignUpSubmitPasswordResult, BrowserRequiredError {

    /**
     * Compares errorType only, not error or subError. Only the exact, case-sensitive value
     * "invalid_password" matches; a null errorType returns false.
     */
    fun isInvalidPassword(): Boolean {
        return errorType == "invalid_password"
    }
}
