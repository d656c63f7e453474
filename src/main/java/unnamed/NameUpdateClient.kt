/*
 * Sends a logged-in POST to the nickname API through MtopClient's blocking call and folds both the
 * transport outcome and the business outcome into one UpdateNameResult; getInstance hands out one
 * lazily made instance.
 */
package unnamed

import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRequestWrapper
import com.alibaba.intl.android.mtop.MtopResponseWrapper
import com.galnetra.android.home.settings.biz.UpdateNameResult

/**
 * Sends the signed-in member's new display name to the server. Blocking; callers run it off the
 * main thread.
 */
class NameUpdateClient private constructor() {

    fun updateName(displayName: String): UpdateNameResult {
        val request = MtopRequestWrapper.build(API_NAME, "1.0", "POST").apply {
            setNeedLogin(true)
            appendDefaultParams = false
            addRequestParameters("nickName", displayName)
        }
        val response = MtopClient.syncRequest(request, MtopResponseWrapper::class.java)
        // A missing or failed response reports the transport ret code and message, or empty
        // strings when there is no response.
        if (response == null || !response.isApiSuccess) {
            return UpdateNameResult(false, response?.retCode ?: "", response?.retMsg ?: "")
        }
        val data = response.mtopResponse?.dataJsonObject
        // Success also needs the data's responseCode to be "200": an API success carrying "500"
        // yields false with code "500".
        val code = data?.optString("responseCode") ?: ""
        return UpdateNameResult(code == "200", code, data?.optString("responseMsg") ?: "")
    }

    companion object {
        const val API_NAME = "mtop.alibaba.intl.buyeragent.account.updateNickName"

        private val client by lazy { NameUpdateClient() }

        @JvmStatic
        fun getInstance(): NameUpdateClient = client
    }
}
