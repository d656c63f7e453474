/*
 * Runs one native-auth request for the available authentication methods. execute logs the call
 * under the parameters' correlation id, passes the parameters to the NativeAuthController, logs
 * the result and returns it unchanged. The same parameters and controller are also handed to
 * BaseCommand.
 */
package unnamed

import com.microsoft.identity.common.java.exception.ClientException
import com.microsoft.identity.common.java.logging.LogSession
import com.microsoft.identity.common.java.logging.Logger
import com.microsoft.identity.common.java.nativeauth.controllers.results.GetAuthMethodsCommandResult
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException

/**
 * Auth Method Command to get the auth method details.
 *
 * @param getAuthMethodsParameters request parameters to get the auth method details.
 * @param controller                performs the core logic.
 */
class GetAuthMethodsCommand(
    private val getAuthMethodsParameters: GetAuthMethodsParameters,
    private val controller: NativeAuthController,
    publicApiId: String,
) : BaseCommand<GetAuthMethodsCommandResult>(
    getAuthMethodsParameters,
    controller,
    publicApiId,
) {
    companion object {
        /**
         * Used both as the log tag and as the prefix of the logged method name.
         */
        private val TAG = GetAuthMethodsCommand::class.java.simpleName
    }

    @Throws(
        ClientException::class,
        UnsupportedEncodingException::class,
        MalformedURLException::class,
    )
    override fun execute(): GetAuthMethodsCommandResult {
        // Logging under the request's correlation id lets this call be matched with the
        // controller's own log lines.
        LogSession.logMethodCall(TAG, getAuthMethodsParameters.correlationId, TAG + ".execute")
        // There is no try/catch here, so any exception from the controller reaches the caller of
        // execute.
        val result = controller.getAuthMethods(getAuthMethodsParameters)
        Logger.infoWithObject(
            TAG, getAuthMethodsParameters.correlationId, "Returning result: ", result
        )
        return result
    }
}
