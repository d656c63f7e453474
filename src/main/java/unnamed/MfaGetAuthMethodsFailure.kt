/*
 * An MFA get-auth-methods failure result that passes its error details to BaseAuthResult and also
 * serves as a BrowserRequiredError. The getters return the constructor values, and only the
 * exception can be replaced afterwards, through setException.
 */
package unnamed

import com.microsoft.identity.nativeauth.statemachine.errors.BrowserRequiredError
import com.microsoft.identity.nativeauth.statemachine.results.MFAGetAuthMethodsResult

class MfaGetAuthMethodsFailure(
    private val errorType: String? = null,
    private val error: String? = null,
    private val errorMessage: String?,
    private val correlationId: String,
    private val errorCodes: List<Int>? = null,
    private val subError: String? = null,
    private var exception: Exception? = null,
) : BaseAuthResult(errorType, error, errorMessage, correlationId, exception, errorCodes),
    MFAGetAuthMethodsResult,
    BrowserRequiredError {

    fun getSubError(): String? = subError

    override fun getCorrelationId(): String = correlationId

    override fun getError(): String? = error

    override fun getErrorCodes(): List<Int>? = errorCodes

    override fun getErrorMessage(): String? = errorMessage

    override fun getErrorType(): String? = errorType

    override fun getException(): Exception? = exception

    override fun setException(exception: Exception?) {
        this.exception = exception
    }

    /**
     * The browser-required check uses the BrowserRequiredError default implementation.
     */
    override fun isBrowserRequired(): Boolean =
        super<BrowserRequiredError>.isBrowserRequired()

    /**
     * Completion, error and success come from the MFAGetAuthMethodsResult default implementations,
     * named with super<> because this class has several supertypes.
     */
    override fun isComplete(): Boolean =
        super<MFAGetAuthMethodsResult>.isComplete()

    override fun isError(): Boolean =
        super<MFAGetAuthMethodsResult>.isError()

    override fun isSuccess(): Boolean =
        super<MFAGetAuthMethodsResult>.isSuccess()
}
