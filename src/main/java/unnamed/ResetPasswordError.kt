/*
 * Error result for password reset that satisfies three result interfaces, so either flow can
 * return one instance. Its fields go to BaseAuthResult, and two flags classify errorType.
 */
package unnamed

import com.microsoft.identity.nativeauth.statemachine.errors.BrowserRequiredError
import com.microsoft.identity.nativeauth.statemachine.results.ResetPasswordResult
import com.microsoft.identity.nativeauth.statemachine.results.ResetPasswordStartResult

/**
 * The super call passes exception before errorCodes, which differs from this constructor's order.
 */
class ResetPasswordError(
    override val errorType: String? = null,
    override val error: String? = null,
    override val errorMessage: String?,
    override val correlationId: String,
    override val errorCodes: List<Int>? = null,
    override var exception: Exception? = null
): BaseAuthResult(errorType, error, errorMessage, correlationId, exception, errorCodes),
    ResetPasswordResult, ResetPasswordStartResult, BrowserRequiredError {

        /**
         * These checks are exact string comparisons, so a null or differently cased errorType
         * yields false.
         */
        val isInvalidUsername: Boolean
            get() = (errorType == "invalid_username")

        val isUserNotFound: Boolean
            get() = (errorType == "user_not_found")
    }
