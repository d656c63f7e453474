/*
 * One error result type for a resend-code request, shared by the sign-in, sign-up and
 * password-reset resend flows, passing its fields on to BaseAuthResult.
 */
package unnamed

import com.microsoft.identity.nativeauth.statemachine.results.ResetPasswordResendCodeResult
import com.microsoft.identity.nativeauth.statemachine.results.SignInResendCodeResult
import com.microsoft.identity.nativeauth.statemachine.results.SignUpResendCodeResult

/**
 * Only the error message and correlation id must be given; every other field defaults to null.
 */
internal class ResendCodeError(
    override val errorType: String? = null,
    override val error: String? = null,
    override val errorMessage: String?,
    override val correlationId: String,
    override val errorCodes: List<Int?>? = null,
    override var exception: Exception? = null
) : BaseAuthResult(errorType, error, errorMessage, correlationId, exception, errorCodes),
    SignInResendCodeResult,
    SignUpResendCodeResult,
    ResetPasswordResendCodeResult {

}
