/*
 * Sends three login-flagged POST requests (the authorization callback, cancellation of an
 * authorization and a status query) through MtopClient.syncRequest, which returns the response
 * directly, and turns each response into a result object. Each public method builds its request
 * with MtopRequestWrapper. A null or non-success response becomes a failed result carrying retMsg
 * or a fixed fallback text; any other response goes to a private parser. Every parser catches
 * Exception and returns a failed result instead, so parse failures never escape to the caller. The
 * single instance lives in a nested holder object that is created on first read of instance.
 */
package unnamed

import android.alibaba.member.inquiry.gmail.api.OAuthCallbackResult
import com.alibaba.fastjson.JSON
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRequestWrapper
import com.alibaba.intl.android.mtop.MtopResponseWrapper
import java.util.Objects

/**
 * Mail OAuth API for Google/Alibaba mail authorization.
 *
 * This class handles OAuth authorization callbacks, cancellation of authorizations
 * and queries of the authorization status.
 */
class MailOAuthApi private constructor() {

    /**
     * parseQueryResponse compares entries against PROVIDER_GOOGLE and PROVIDER_ALIBABA, while
     * cancelAuth and queryAuthStatus write their parameter keys as literals rather than through
     * these constants.
     */
    companion object {
        const val API_TAG = "EmailCodeApi"

        // OAuth Callback API (for authorization callback from OAuth flow)
        const val OAUTH_CALLBACK_API =
            "mtop.alibaba.intl.buyeragent.user.account.oauth.oauthcallback"
        /**
         * Used by all three requests.
         */
        const val API_VERSION = "1.0"
        const val HTTP_METHOD = "POST"

        // Request parameter keys
        const val KEY_PROVIDER = "provider"
        const val KEY_CODE = "code"
        const val KEY_CLIENT_TYPE = "clientType"
        const val KEY_SCOPE = "scope"

        // OAuth provider values
        const val PROVIDER_GOOGLE = "google"
        const val PROVIDER_ALIBABA = "alibaba"

        // Scope type values
        const val SCOPE_MAIL = "mail"
        const val SCOPE_DRIVE = "drive"

        /**
         * JvmStatic lets Java code call MailOAuthApi.getInstance() directly; the JVM initializes
         * the Factory holder once, on its first read, and with the private constructor this is the
         * only instance.
         */
        @JvmStatic
        val instance: MailOAuthApi
            get() = Factory.api

        /**
         * Singleton holder
         */
        private object Factory {
            val api: MailOAuthApi = MailOAuthApi()
        }
    }

    /**
     * Cancels an OAuth authorization.
     *
     * Uses mtop.alibaba.intl.buyeragent.user.account.oauth.cancelAuth API.
     *
     * @param provider OAuth provider (google/alibaba)
     * @param scopeType Optional scope type for fine-grained scope matching
     * @return CancelAuthResult with success status and optional error message
     */
    fun cancelAuth(
        provider: String,
        scopeType: String? = null,
    ): CancelAuthResult {
        val request = MtopRequestWrapper.build(
            "mtop.alibaba.intl.buyeragent.user.account.oauth.cancelAuth",
            API_VERSION,
            HTTP_METHOD
        ).apply {
            setNeedLogin(true)
            addRequestParameters("provider", provider)
            // An empty scopeType is treated like null, so the request then carries no scopeType
            // key at all.
            if (!scopeType.isNullOrEmpty()) {
                addRequestParameters("scopeType", scopeType)
            }
        }

        val response = MtopClient.syncRequest(request, MtopResponseWrapper::class.java)

        // The elvis only covers a null retMsg; an empty retMsg is passed through as an empty error
        // message.
        return if (response != null && response.isApiSuccess) {
            parseCancelResponse(response)
        } else {
            val errorMessage = response?.retMsg ?: "Cancel OAuth request failed"
            CancelAuthResult(success = false, errorMessage = errorMessage)
        }
    }

    /**
     * Performs OAuth callback after user authorization.
     *
     * @param provider OAuth provider (google or alibaba)
     * @param code Authorization code from OAuth flow
     * @param clientType Client type (e.g., android)
     * @param scope Scope type (e.g., mail)
     * @return OAuthCallbackResult with success status and optional error message
     */
    fun oauthCallback(
        provider: String,
        code: String,
        clientType: String,
        scope: String,
    ): OAuthCallbackResult {
        val request = MtopRequestWrapper.build(OAUTH_CALLBACK_API, API_VERSION, HTTP_METHOD).apply {
            setNeedLogin(true)
            addRequestParameters(KEY_PROVIDER, provider)
            addRequestParameters(KEY_CODE, code)
            addRequestParameters(KEY_CLIENT_TYPE, clientType)
            addRequestParameters(KEY_SCOPE, scope)
        }

        val response = MtopClient.syncRequest(request, MtopResponseWrapper::class.java)

        // The parsed result is returned as is, so on success result, errorMessage and errorCode
        // come from the server JSON rather than being set here.
        return if (response != null && response.isApiSuccess) {
            val result = parseCallbackResponse(response)
            Objects.toString(result)
            result
        } else {
            val errorMessage = response?.retMsg ?: "OAuth callback request failed"
            // SYSTEM_ERROR is also the code on every failure path of parseCallbackResponse, so
            // only errorMessage tells a transport failure from a parse failure.
            OAuthCallbackResult().apply {
                result = false
                this.errorMessage = errorMessage
                errorCode = "SYSTEM_ERROR"
            }
        }
    }

    /**
     * Query OAuth authorization status.
     *
     * Uses mtop.alibaba.intl.buyeragent.user.account.preference.query API.
     *
     * @param provider OAuth provider (google/alibaba)
     * @param scopeType Scope type the Google authorization has to match
     * @return OAuthQueryResult with authorization states, emails and optional error message
     */
    fun queryAuthStatus(
        provider: String,
        scopeType: String,
    ): OAuthQueryResult {
        val request = MtopRequestWrapper.build(
            "mtop.alibaba.intl.buyeragent.user.account.preference.query",
            API_VERSION,
            HTTP_METHOD
        ).apply {
            setNeedLogin(true)
            addRequestParameters("provider", provider)
            addRequestParameters("scopeType", scopeType)
        }

        val response = MtopClient.syncRequest(request, MtopResponseWrapper::class.java)

        return if (response != null && response.isApiSuccess) {
            // scopeType is forwarded so that only provider entries with this exact scope count as
            // authorized.
            parseQueryResponse(response, scopeType)
        } else {
            val errorMessage = response?.retMsg ?: "OAuth query request failed"
            // A failed query reports both providers as unauthorized, so callers must check success
            // before reading the authorization flags.
            OAuthQueryResult(
                isGmailAuthorized = false,
                isAlibabaAuthorized = false,
                gmailEmail = null,
                alibabaEmail = null,
                success = false,
                errorMessage = errorMessage
            )
        }
    }

    /**
     * Parse OAuth callback response.
     */
    private fun parseCallbackResponse(response: MtopResponseWrapper): OAuthCallbackResult {
        return try {
            // takeUnless turns an empty string into null so the elvis falls back to the whole data
            // JSON when the "data" key is missing or empty.
            val dataStr = response.getDataAsJsonStringByDataKey("data")
                .takeUnless { it.isNullOrEmpty() }
                ?: response.dataAsJsonString

            // Both lookups came back null or empty, so nothing is parsed and a failed result is
            // returned.
            if (dataStr.isNullOrEmpty()) {
                OAuthCallbackResult().apply {
                    result = false
                    errorMessage = "Empty response data"
                    errorCode = "SYSTEM_ERROR"
                }
            } else {
                // If fastjson yields null, the !! throws a NullPointerException; the catch below
                // turns it into a failed result, with "Parse response failed" whenever the
                // exception has no message.
                JSON.parseObject(dataStr, OAuthCallbackResult::class.java)!!
            }
        } catch (e: Exception) {
            OAuthCallbackResult().apply {
                result = false
                errorMessage = e.message ?: "Parse response failed"
                errorCode = "SYSTEM_ERROR"
            }
        }
    }

    /**
     * Parse cancel auth response.
     */
    private fun parseCancelResponse(response: MtopResponseWrapper): CancelAuthResult {
        return try {
            // Kotlin's toBoolean is true only for "true" in any letter case: for example "TRUE"
            // gives success, while "1", "yes" or a missing key gives false.
            val resultStr = response.dataJsonObject?.getString("result")
            val isSuccess = resultStr?.toBoolean() ?: false
            CancelAuthResult(
                success = isSuccess,
                errorMessage = if (isSuccess) null else "Cancel auth returned false"
            )
        } catch (e: Exception) {
            // Unlike the other failure paths, errorMessage can be null here when the exception
            // carries no message.
            CancelAuthResult(
                success = false,
                errorMessage = e.message
            )
        }
    }

    /**
     * Parse query response.
     */
    private fun parseQueryResponse(response: MtopResponseWrapper, targetScope: String): OAuthQueryResult {
        return try {
            // "data" is read as a string and parsed a second time; if it is missing or empty,
            // responseData and the list stay null, and the method still returns success=true with
            // nothing authorized.
            val responseData = response.dataJsonObject?.getString("data")
                .takeUnless { it.isNullOrEmpty() }
                ?.let { JSON.parseObject(it) }
            val authStatusList = responseData?.getJSONArray("authStatusList")

            var isGmailAuthorized = false
            var isAlibabaAuthorized = false
            var gmailEmail: String? = null
            var alibabaEmail: String? = null

            if (authStatusList != null) {
                // Each entry is checked in order and later matches overwrite earlier ones. For
                // example, two authorized entries for the google provider with scope "mail" leave
                // gmailEmail set to the second entry's address.
                for (i in 0 until authStatusList.size) {
                    // A null element makes the next getString throw; the catch then reports the
                    // whole query as failed.
                    val authStatus = authStatusList.getJSONObject(i)
                    val provider = authStatus.getString("provider")
                    // Despite its name, this holds the authStatus flag; fastjson's getBooleanValue
                    // yields false when the key is absent.
                    val email = authStatus.getBooleanValue("authStatus")
                    val authScope = authStatus.getString("authScope")
                    val emailAddress = authStatus.getString("email")
                    when {
                        // The scope match is exact and case-sensitive: with targetScope "mail", an
                        // authorized entry whose authScope is "drive" is skipped.
                        provider == PROVIDER_GOOGLE && authScope == targetScope && email -> {
                            gmailEmail = emailAddress
                            isGmailAuthorized = true
                        }

                        // Entries for the alibaba provider ignore authScope entirely; only their
                        // provider and status flag are checked.
                        provider == PROVIDER_ALIBABA && email -> {
                            alibabaEmail = emailAddress
                            isAlibabaAuthorized = true
                        }
                        else -> continue
                    }
                }
            }

            // success is true even when no entry matched, meaning the call worked but nothing is
            // authorized.
            OAuthQueryResult(
                isGmailAuthorized = isGmailAuthorized,
                isAlibabaAuthorized = isAlibabaAuthorized,
                gmailEmail = gmailEmail,
                alibabaEmail = alibabaEmail,
                success = true
            )
        } catch (e: Exception) {
            OAuthQueryResult(
                isGmailAuthorized = false,
                isAlibabaAuthorized = false,
                gmailEmail = null,
                alibabaEmail = null,
                success = false,
                errorMessage = e.message
            )
        }
    }

    /**
     * Result class for cancel auth API call.
     */
    data class CancelAuthResult(
        val success: Boolean,
        val errorMessage: String? = null,
    ) {
        /**
         * Read-only aliases that return the constructor properties unchanged.
         */
        val isSuccess: Boolean get() = success
        val errorText: String? get() = errorMessage
    }

    /**
     * Result class for query auth status API call.
     */
    data class OAuthQueryResult(
        val isGmailAuthorized: Boolean,
        val isAlibabaAuthorized: Boolean,
        val gmailEmail: String?,
        val alibabaEmail: String?,
        val success: Boolean = true,
        val errorMessage: String? = null,
    ) {
        /**
         * Aliases exist only for success and the Gmail fields; the Alibaba fields have none.
         */
        val isSuccessValue: Boolean get() = success
        val isGmailAuthorizedValue: Boolean get() = isGmailAuthorized
        val gmailEmailAddress: String? get() = gmailEmail
    }
}
