/*
 * Keeps the signed-in account's list of connector-bound accounts. It queries the binding API,
 * caches the result as JSON in private shared preferences keyed by host, login and optional scope,
 * and starts provider authorization. Each network call records the owner key before the call and
 * compares it afterwards, throwing if the signed-in account changed in between. Every response
 * passes through parseResponse, which turns transport or service failures into IOException.
 */
package unnamed

import android.content.Context
import com.galnetra.work.sdk.auth.ConnectorBindingApi
import com.galnetra.work.sdk.auth.ConnectorBoundAccount
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.intl.android.mtop.MtopResponseWrapper
import java.io.IOException
import java.util.Locale
import java.util.UUID

class ConnectorAccountRepository(context: Context) {

    companion object {
        const val PLATFORM_CODE = "ACCIO_MOBILE"

        // Default context check: the query context is always treated as current.
        private fun alwaysTrue() = true
        /**
         * Keeps only a leading three-part numeric version: "7.12.3-beta" gives "7.12.3", while
         * "7.12" finds no match, so appVersion returns null.
         */
        private val VERSION_PATTERN = Regex("""^[0-9]{1,8}(\.[0-9]{1,8}){2}(?=[.-]|$)""")
    }

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("work_connector_binding_metadata", Context.MODE_PRIVATE)
    private val bindingApi: ConnectorBindingApi = ConnectorBindingClient()

    fun ownerKey(): String? {
        val current = AccountSessionProvider.getCurrentAccountInfo()
        // An owner exists only when a user key resolves and the token is non-blank; null means
        // logged out to every caller here.
        val loginId = current.resolveUserKey()?.takeIf { !current.token.isNullOrBlank() } ?: return null
        // The host prefix keeps cached lists from different environments apart for the same login.
        return "${AppEnvironment.getHost()}:$loginId"
    }

    private fun appVersion(): String? =
        VERSION_PATTERN.find(AppEnvironment.getVersionName())?.value

    /**
     * A null scope gives "accounts:h:u"; scope "s" gives "accounts:h:u|space:s".
     */
    private fun cacheKey(owner: String, scope: String?) =
        scope?.let { "accounts:$owner|space:$it" } ?: "accounts:$owner"

    fun readCachedAccounts(cacheScope: String? = null): List<ConnectorBoundAccount> {
        val owner = ownerKey() ?: return emptyList()
        val raw = prefs.getString(cacheKey(owner, cacheScope), null) ?: return emptyList()
        // A malformed or unparsable cached entry yields an empty list instead of an error.
        return runCatching {
            val json = JSON.parseObject(raw)
            val accounts = AuthorizationParser.parseAuthorizations(json)
            // refreshAccounts always writes this flag; cached JSON without it has its display
            // names cleared.
            if (json["hasExplicitLoginIds"] == true) {
                accounts
            } else {
                accounts.map { it.copy(displayName = "") }
            }
        }.getOrDefault(emptyList())
    }

    fun refreshAccounts(
        cacheScope: String? = null,
        contextCurrent: () -> Boolean = ::alwaysTrue,
    ): List<ConnectorBoundAccount> {
        val owner = ownerKey() ?: throw IOException("Login required")
        // The owner and context are checked both before and after the fetch, so a result fetched
        // for a stale account or scope is thrown away and never cached.
        if (!contextCurrent()) {
            throw IllegalStateException("Authorization query context changed")
        }
        val accounts = fetchAccounts()
        val resultOwner = ownerKey()
        if (resultOwner != owner || !contextCurrent()) {
            throw IllegalStateException("Account or space changed during authorization query")
        }
        // The stored wrapper is the form readCachedAccounts parses back for the same owner and
        // scope.
        val wrapper = JSONObject().apply {
            put("hasExplicitLoginIds", true)
            val authorizationArray = accounts.map {
                JSONObject().apply {
                    put("provider", it.provider)
                    put("connector_id", it.connectorId)
                    put("login_id", it.loginId)
                    put("company_name", it.displayName)
                    put("status", it.status)
                }
            }
            put("authorizations", authorizationArray)
        }
        prefs.edit().putString(cacheKey(owner, cacheScope), wrapper.toJSONString()).apply()
        return accounts
    }

    private fun fetchAccounts(): List<ConnectorBoundAccount> {
        // The region sent to the service depends only on whether the running app is the CN
        // variant.
        val region = if (SourcingBase.getInstance().runtimeContext.isAccioCnApp) "CN" else "GLOBAL"
        val json = bindingApi.query(PLATFORM_CODE, region, null, appVersion()).parseResponse()
        return AuthorizationParser.parseAuthorizations(json)
    }

    fun startAuthorization(provider: String, connectorId: String? = null): AuthorizationRedirect {
        // Any other provider fails with IllegalArgumentException before a request is made.
        require(provider in setOf("alibaba", "ali1688"))
        val owner = ownerKey() ?: throw IOException("Login required")
        val locale = appContext.resources.configuration.locales[0] ?: Locale.getDefault()
        // Without a given id, one is made from the first 12 hex characters of a random UUID with
        // its dashes removed.
        val id = connectorId ?: UUID.randomUUID().toString().replace("-", "").take(12)
        // A missing app version throws IOException while the arguments are built, so no request is
        // sent.
        val json = bindingApi.startAuth(
            PLATFORM_CODE,
            provider,
            locale.toLanguageTag(),
            provider == "ali1688",
            appVersion() ?: throw IOException("Invalid app version for connector authorization"),
            id
        ).parseResponse()
        // A start result that belongs to a different account than the caller's is rejected.
        if (ownerKey() != owner) {
            throw IllegalStateException("Account changed during authorization start")
        }
        val loginUrl = json.getString("loginUrl")?.takeIf { it.isNotBlank() }
            ?: throw IOException("Missing authorization URL")
        val callback = json.getString("callbackUrl")?.takeIf { it.isNotBlank() }
            ?: throw IOException("Missing callback URL")
        return AuthorizationRedirect(loginUrl, callback)
    }

    private fun MtopResponseWrapper?.parseResponse(): JSONObject {
        // A null wrapper or an API failure, a missing data object, success=false, or missing data
        // each throws IOException.
        val wrapper = this?.takeIf { it.isApiSuccess }
            ?: throw IOException("Connector service unavailable")
        val response = wrapper.dataJsonObject
            ?: throw IOException("Missing connector response")
        // A response without a success key counts as successful.
        if (!response.optBoolean("success", true)) {
            throw IOException("Connector request rejected")
        }
        val data = response.optJSONObject("data")
            ?: throw IOException("Missing connector data")
        // The data object is parsed again from its string form, so callers get a fastjson
        // JSONObject.
        return JSON.parseObject(data.toString())
    }
}
