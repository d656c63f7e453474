/*
 * Carries an MFA-required error that is also a browser-required error, passing its fields to
 * BaseAuthResult and returning them from its own getters.
 */
package unnamed

import com.microsoft.identity.nativeauth.statemachine.errors.BrowserRequiredError
import com.microsoft.identity.nativeauth.statemachine.results.MFARequiredResult

class NativeAuthMfaRequiredError internal constructor(
    private val errorType: String? = null,
    private val error: String? = null,
    private val errorMessage: String?,
    private val correlationId: String,
    private val errorCodes: List<Int>? = null,
    val subError: String? = null,
    private var exception: Exception? = null
) : BaseAuthResult(errorType, error, errorMessage, correlationId, exception, errorCodes),
    MFARequiredResult,
    BrowserRequiredError {
    override fun getErrorType(): String? {
        return this.errorType
    }

    override fun getError(): String? {
        return this.error
    }

    override fun getErrorMessage(): String? {
        return this.errorMessage
    }

    override fun getCorrelationId(): String {
        return this.correlationId
    }

    override fun getErrorCodes(): List<Int>? {
        return this.errorCodes
    }

    override fun getException(): Exception? {
        return this.exception
    }

    /**
     * getException returns this field, not the exception passed to BaseAuthResult at construction,
     * so a value set here is what it reports.
     */
    override fun setException(exception: Exception?) {
        this.exception = exception
    }
}
