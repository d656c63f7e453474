/*
 * Runs the multi-factor challenge submission by logging the call, passing the parameters to the
 * controller's submitChallenge, logging the result and returning it unchanged. The same parameters
 * and controller also go to the base class constructor.
 */
package unnamed

import com.microsoft.identity.common.java.exception.ClientException
import com.microsoft.identity.common.java.logging.LogSession
import com.microsoft.identity.common.java.logging.Logger
import com.microsoft.identity.common.java.nativeauth.controllers.results.MFASubmitChallengeCommandResult
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException

class MfaSubmitChallengeCommand(
    private val parameters: MfaSubmitChallengeParameters,
    private val controller: NativeAuthController,
    publicApiId: String
) : BaseCommand<MFASubmitChallengeCommandResult>(parameters, controller, publicApiId) {

    companion object {
        private val TAG = MfaSubmitChallengeCommand::class.java.simpleName
    }

    @Throws(ClientException::class, UnsupportedEncodingException::class, MalformedURLException::class)
    override fun execute(): MFASubmitChallengeCommandResult {
        LogSession.logMethodCall(
            TAG,
            parameters.correlationId,
            "$TAG.execute"
        )

        // All work happens in the controller; any exception it throws propagates out of execute
        // uncaught.
        val result = controller.submitChallenge(parameters)

        // Runs only after the call returns, so a failing submission leaves just the entry log
        // line.
        Logger.infoWithObject(
            TAG,
            parameters.correlationId,
            "Returning result: ",
            result
        )

        return result
    }
}
