/*
 * Runs a native-auth sign-in that continues from a continuation token. execute logs the call under
 * the request's correlation ID, passes the parameters unchanged to the controller's
 * signInWithContinuationToken, logs the returned result and hands it back. The parameters and
 * controller are kept from construction and also given to the superclass with the public API
 * identifier.
 */
package unnamed

import com.microsoft.identity.common.java.exception.ClientException
import com.microsoft.identity.common.java.logging.LogSession
import com.microsoft.identity.common.java.logging.Logger
import com.microsoft.identity.common.java.nativeauth.controllers.results.SignInWithContinuationTokenCommandResult
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException

class SignInWithContinuationTokenCommand(
    private val parameters: SignInContinuationTokenParameters,
    private val controller: NativeAuthController,
    publicApiId: String
) : bt0<SignInWithContinuationTokenCommandResult>(parameters, controller, publicApiId) {

    /**
     * Log tag taken from the class's simple name and used by both log calls.
     */
    companion object { private val TAG: String = SignInWithContinuationTokenCommand::class.java.simpleName }
    @Throws(ClientException::class, UnsupportedEncodingException::class, MalformedURLException::class)
    override fun execute(): SignInWithContinuationTokenCommandResult {
        LogSession.logMethodCall(
            TAG,
            parameters.correlationId,
            "$TAG.execute"
        )
        // Any exception from the controller propagates unchanged, so the result log below is
        // skipped.
        val result = controller.signInWithContinuationToken(
            parameters
        )
        Logger.infoWithObject(
            TAG,
            parameters.correlationId,
            "Returning result: ",
            result
        )
        return result
    }
}
