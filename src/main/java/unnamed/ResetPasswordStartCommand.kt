/*
 * Starts a native-auth password reset by passing its parameters to the controller and returning
 * the controller's result unchanged, logging both the call and the result under the parameters'
 * correlation ID.
 */
package unnamed

import com.microsoft.identity.common.java.exception.ClientException
import com.microsoft.identity.common.java.logging.LogSession
import com.microsoft.identity.common.java.logging.Logger
import com.microsoft.identity.common.java.nativeauth.controllers.results.ResetPasswordStartCommandResult
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException

/**
 * Command that starts the native auth password reset flow.
 */
internal class ResetPasswordStartCommand(
    private val parameters: ResetPasswordParameters,
    private val controller: NativeAuthController,
    publicApiId: String
) : BaseCommand<ResetPasswordStartCommandResult>(parameters, controller, publicApiId) {

    companion object {
        private val TAG = ResetPasswordStartCommand::class.java.simpleName
    }

    /**
     * The declared exceptions let Java callers catch client, encoding and URL errors, since
     * nothing in execute catches them.
     */
    @Throws(ClientException::class, UnsupportedEncodingException::class, MalformedURLException::class)
    override fun execute(): ResetPasswordStartCommandResult {
        LogSession.logMethodCall(TAG, parameters.correlationId, "$TAG.execute")

        val result: ResetPasswordStartCommandResult = controller.resetPasswordStart(parameters)
        Logger.infoWithObject(TAG, parameters.correlationId, "Returning result: ", result)
        return result
    }
}
