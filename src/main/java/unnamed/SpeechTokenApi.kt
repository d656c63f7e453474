package unnamed

import com.galnetra.speechrecognizer.model.NLSAccessTokenResponseWrapper
import com.galnetra.speechrecognizer.model.SpeechAccessTokenResponseWrapper
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRequestWrapper

/**
 * The two token requests of voice input, sent through the gateway on the caller's (worker)
 * thread: the recognition gateway's voice token and the NLS token of the flash-recognition
 * fallback. Both need a signed-in account. No caller names the API; these names are the
 * project's own.
 */
object SpeechTokenApi {
    const val SPEECH_TOKEN_API = "mtop.galnetra.speech.access.token.get"
    const val NLS_TOKEN_API = "mtop.galnetra.speech.nls.token.get"
    private const val API_VERSION = "1.0"

    fun requestSpeechAccessToken(): SpeechAccessTokenResponseWrapper? =
        MtopClient.syncRequest(buildRequest(SPEECH_TOKEN_API), SpeechAccessTokenResponseWrapper::class.java)

    fun requestNlsAccessToken(): NLSAccessTokenResponseWrapper? =
        MtopClient.syncRequest(buildRequest(NLS_TOKEN_API), NLSAccessTokenResponseWrapper::class.java)

    private fun buildRequest(api: String): MtopRequestWrapper =
        MtopRequestWrapper.build(api, API_VERSION, "POST").apply { setNeedLogin(true) }
}
