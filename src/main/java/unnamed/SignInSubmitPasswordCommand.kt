/*
 * Submits a sign-in password by passing its parameters to the native auth controller and returning
 * the controller's result unchanged. execute logs the call and then the result under the
 * parameters' correlation id. Exceptions from the controller are not caught here and reach the
 * caller, as the Throws annotation declares for Java callers.
 */
package unnamed

import com.microsoft.identity.common.java.exception.ClientException
import com.microsoft.identity.common.java.logging.LogSession
import com.microsoft.identity.common.java.logging.Logger
import com.microsoft.identity.common.java.nativeauth.controllers.results.SignInSubmitPasswordCommandResult
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException

class SignInSubmitPasswordCommand(
    private val parameters: SignInPasswordParameters,
    private val controller: NativeAuthController,
    publicApiId: String
) : BaseCommand<SignInSubmitPasswordCommandResult>(parameters, controller, publicApiId) {

    /**
     * Signs in the user with the provided password.
     */
    @Throws(ClientException::class, UnsupportedEncodingException::class, MalformedURLException::class)
    override fun execute(): SignInSubmitPasswordCommandResult {
        LogSession.logMethodCall(TAG, parameters.correlationId, "$TAG.execute")

        val result = controller.signInSubmitPassword(parameters)
        Logger.infoWithObject(TAG, parameters.correlationId, "Returning result: ", result)
        return result
    }

    companion object {
        /**
         * The class's simple name, used as the log tag for both log lines in execute.
         */
        private val TAG = SignInSubmitPasswordCommand::class.java.simpleName
    }
}
