/*
 * Adapts the mobile-bind API to the remote data source interface, turning each MTOP response
 * wrapper into a JSONObject or throwing MobileBindException. Each of the three overrides passes
 * its arguments unchanged to the api, then runs the returned wrapper through parseResponse.
 * parseResponse delegates to the companion's parseRawResponse, which takes plain values rather
 * than the wrapper itself.
 */
package unnamed

import com.galnetra.work.mobilebind.AccioWorkMobileBindApi
import com.galnetra.work.mobilebind.MobileBindException
import com.galnetra.work.mobilebind.MobileBindRemoteDataSource
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.intl.android.mtop.MtopResponseWrapper

class MobileBindDataSource(
    private val api: AccioWorkMobileBindApi = DefaultMobileBindApi(),
) : MobileBindRemoteDataSource {

    override fun sendCode(
        countryCode: String,
        mobile: String,
        language: String,
        purpose: String?,
    ): JSONObject {
        return api.sendCode(
            countryCode,
            mobile,
            language,
            purpose,
        ).parseResponse()
    }

    override fun bind(
        countryCode: String,
        mobile: String,
        verifyToken: String,
        code: String,
        language: String,
        purpose: String,
    ): JSONObject {
        return api.bindForLogin(
            countryCode,
            mobile,
            verifyToken,
            code,
            language,
            purpose,
        ).parseResponse()
    }

    override fun getStatus(language: String): JSONObject {
        return api.getBindStatus(language).parseResponse()
    }

    /**
     * A null wrapper fails at once; otherwise the data object is turned into a string and judged
     * along with the wrapper's success flag, return code and message.
     */
    private fun MtopResponseWrapper?.parseResponse(): JSONObject {
        if (this == null) {
            throw MobileBindException(code = null, message = "MTOP returned empty response")
        }
        return parseRawResponse(
            raw = dataJsonObject?.toString(),
            isApiSuccess = isApiSuccess,
            retCode = retCode,
            retMsg = retMsg,
        )
    }

    companion object {
        fun parseRawResponse(
            raw: String?,
            isApiSuccess: Boolean,
            retCode: String?,
            retMsg: String?,
        ): JSONObject {
            // A non-blank body wins even when the call reported failure. A parse error and a null
            // parse result both surface as the same invalid-JSON exception, since the catch also
            // takes requireNotNull's exception.
            if (!raw.isNullOrBlank()) {
                return try {
                    requireNotNull(JSON.parseObject(raw))
                } catch (e: Exception) {
                    throw MobileBindException(code = null, message = "Invalid JSON response")
                }
            }
            // Success with no body is still an error, kept apart from a failed call.
            if (isApiSuccess) {
                throw MobileBindException(code = null, message = "MTOP returned empty response data")
            }
            // For a failed call with no data, a blank code becomes null and a blank message falls
            // back to fixed text; for example, retMsg "  " gives "MTOP request failed".
            throw MobileBindException(
                code = retCode?.trim()?.takeIf { it.isNotEmpty() },
                message = retMsg?.trim()?.takeIf { it.isNotEmpty() } ?: "MTOP request failed",
            )
        }
    }
}
