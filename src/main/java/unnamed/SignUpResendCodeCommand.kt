/*
 * Runs a sign-up resend-code request by handing its parameters straight to the controller and
 * returning the controller's result unchanged, logging the call and the result under the request's
 * correlation ID.
 */
package unnamed

import com.microsoft.identity.common.java.logging.LogSession
import com.microsoft.identity.common.java.logging.Logger
import com.microsoft.identity.common.java.nativeauth.controllers.results.SignUpResendCodeCommandResult

class SignUpResendCodeCommand(
    private val parameters: SignUpResendCodeCommandParameters,
    private val controller: NativeAuthController,
    publicApiId: String
) : BaseCommand<SignUpResendCodeCommandResult>(parameters, controller, publicApiId) {

    override fun execute(): SignUpResendCodeCommandResult {
        LogSession.logMethodCall(TAG, parameters.correlationId, "$TAG.execute")
        val result = controller.signUpResendCode(parameters)
        Logger.infoWithObject(TAG, parameters.correlationId, "Returning result: ", result)
        return result
    }

    companion object {
        /**
         * Log tag taken from the class's simple name.
         */
        private val TAG = SignUpResendCodeCommand::class.java.simpleName
    }
}
