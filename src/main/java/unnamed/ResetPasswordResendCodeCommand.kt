/*
 * Resends the password-reset code by handing the parameters to the native auth controller. It logs
 * the call and the returned result under the request's correlation id. execute runs the controller
 * call directly and lets any exception it throws pass through.
 */
package unnamed

import com.microsoft.identity.common.java.exception.ClientException
import com.microsoft.identity.common.java.logging.LogSession
import com.microsoft.identity.common.java.logging.Logger
import com.microsoft.identity.common.java.nativeauth.controllers.results.ResetPasswordResendCodeCommandResult
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException

/**
 * A command that resends the code to reset the password.
 */
class ResetPasswordResendCodeCommand(
    private val parameters: ResetPasswordResendCodeParameters,
    private val controller: NativeAuthController,
    publicApiId: String
) : BaseCommand<ResetPasswordResendCodeCommandResult>(parameters, controller, publicApiId) {

    @Throws(ClientException::class, UnsupportedEncodingException::class, MalformedURLException::class)
    override fun execute(): ResetPasswordResendCodeCommandResult {
        // Logged before the controller call, so the attempt is recorded even if the call throws.
        LogSession.logMethodCall(TAG, parameters.correlationId, "$TAG.execute")

        val result = controller.resetPasswordResendCode(parameters)

        Logger.infoWithObject(
            TAG,
            parameters.correlationId,
            "Returning result: ",
            result
        )

        return result
    }

    private companion object {
        /**
         * The class's simple name, used as the log tag.
         */
        val TAG: String = ResetPasswordResendCodeCommand::class.java.simpleName
    }
}
