/*
 * Turns a JSON payload's authorizations array into a list of ConnectorBoundAccount, keeping only
 * the alibaba and ali1688 providers. Each entry either holds a connectors array or is treated as a
 * single connector itself. Connector-level fields win over entry-level ones, and
 * firstNonBlankField does that lookup. Display names fall back from company name to a masked email
 * or login for alibaba, or to an unmasked login or connectorId for ali1688. The lenient toBoolean
 * and toInteger conversions decide authorization and multi-account support.
 */
package unnamed

import com.galnetra.work.sdk.auth.ConnectorBoundAccount
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.io.IOException

object AuthorizationParser {
    /**
     * Strings are trimmed and lowercased, so " TRUE " gives true. Strings like "yes" and any
     * non-string, non-boolean value give null, which callers treat as not false.
     */
    fun Any?.toBoolean(): Boolean? =
        when (this) {
            is Boolean -> this
            is String -> trim().lowercase().toBooleanStrictOrNull()
            else -> null
        }

    /**
     * Numbers convert only when integral: 2.0 gives 2, but 2.5 gives null because 2.0 != 2.5.
     */
    fun Any?.toInteger(): Int? =
        when (this) {
            is String -> trim().toIntOrNull()
            is Number -> toInt().takeIf { it.toDouble() == toDouble() }
            else -> null
        }

    /**
     * 邮箱脱敏：没有可用的 `@`、`@` 在末尾或已含 `*` 时原样返回。
     */
    fun maskLoginId(loginId: String): String {
        val atIndex = loginId.indexOf('@')
        if (atIndex <= 0 || atIndex == loginId.lastIndex || '*' in loginId) {
            return loginId
        }
        val local = loginId.substring(0, atIndex)
        val visibleLength = if (local.length > 6) 3 else 1
        val prefix = if (local.length > 1) local.takeLast(visibleLength) else ""
        return local.take(visibleLength) + "***" + prefix + loginId.substring(atIndex)
    }

    @Throws(IOException::class)
    fun parseAuthorizations(data: JSONObject): List<ConnectorBoundAccount> {
        // A missing array fails the whole parse. Array elements that are not JSON objects are
        // skipped just below.
        val entries = data.getJSONArray("authorizations") ?: throw IOException("Missing connector authorization list")
        val result = linkedMapOf<String, ConnectorBoundAccount>()
        for (raw in entries.filterIsInstance<JSONObject>()) {
            // The provider is normalised before the check, so " Alibaba " is accepted. Entries
            // with any other provider, or with none, are skipped.
            val provider = raw.getString("provider")?.trim()?.lowercase()?.takeIf { it in setOf("alibaba", "ali1688") } ?: continue
            // Without a connectors array the entry itself becomes the only connector, so its
            // fields are read at both levels.
            val connectors = raw.getJSONArray("connectors") ?: JSONArray().apply {
                add(raw)
            }
            for (connectorRaw in connectors.filterIsInstance<JSONObject>()) {
                // Connectors without a non-blank id are dropped silently.
                val connectorId = connectorRaw.firstNonBlankField("connector_id", "connectorId") ?: continue
                // The stored loginId uses only the login_id keys. The loginId variable below also
                // falls back to email and is used only for naming.
                val account = connectorRaw.firstNonBlankField("login_id", "loginId")
                    ?: raw.firstNonBlankField("login_id", "loginId")
                    .orEmpty()
                val loginId = (
                    connectorRaw.firstNonBlankField("login_id", "loginId", "email")
                        ?: raw.firstNonBlankField("login_id", "loginId", "email")
                ).orEmpty()
                // ali1688 also accepts a shop name at connector level, and its fallbacks are never
                // masked.
                val company = if (provider == "ali1688") {
                    connectorRaw.firstNonBlankField("company_name", "companyName", "shop_name", "shopName")
                        ?: raw.firstNonBlankField("company_name", "companyName")
                        ?: if (loginId.isNotBlank()) loginId else connectorId
                } else {
                    // alibaba masks the email or login fallback. maskLoginId returns values
                    // without a usable '@', such as a plain name or connectorId, unchanged.
                    connectorRaw.firstNonBlankField("company_name", "companyName")
                        ?: raw.firstNonBlankField("company_name", "companyName")
                        ?: maskLoginId(
                            connectorRaw.firstNonBlankField("user_email", "userEmail", "email")
                                ?: raw.firstNonBlankField("user_email", "userEmail", "email")
                                ?: loginId.ifBlank { connectorRaw.firstNonBlankField("name") ?: connectorId },
                        )
                }
                // A connector is authorized unless either level is explicitly false. A missing or
                // unparseable flag counts as authorized.
                val authorized = connectorRaw["authorized"].toBoolean() != false &&
                    raw["authorized"].toBoolean() != false
                val statusValue = connectorRaw.firstNonBlankField("status")
                    ?: raw.firstNonBlankField("status")
                    ?: "connected"
                // An unauthorized connector reports "unauthorized" whatever status it carries.
                val status = if (authorized) statusValue.lowercase() else "unauthorized"
                // containsKey is checked so that a key present at connector level, even one
                // holding null, overrides the entry's value.
                val multiAccount = if (connectorRaw.containsKey("multi_account")) {
                    connectorRaw["multi_account"]
                } else {
                    raw["multi_account"]
                }
                val protocolVersion = if (connectorRaw.containsKey("protocol_version")) {
                    connectorRaw["protocol_version"]
                } else {
                    raw["protocol_version"]
                }
                // Example: multi_account "true" with protocol_version "2" gives true. A missing or
                // non-integral version counts as 0, which gives false.
                val boundAccountPreferred = multiAccount.toBoolean() == true &&
                    (protocolVersion.toInteger() ?: 0) >= 2
                // putIfAbsent keeps the first occurrence of each provider:connectorId key, and the
                // linked map keeps the input order.
                result.putIfAbsent(
                    "$provider:$connectorId",
                    ConnectorBoundAccount(
                        provider = provider,
                        connectorId = connectorId,
                        displayName = company,
                        loginId = account,
                        status = status,
                        supportsMultiAccount = boundAccountPreferred,
                    ),
                )
            }
        }
        return result.values.toList()
    }

    /**
     * Keys are tried in the given order. Values are trimmed, and blank ones are skipped.
     */
    fun JSONObject.firstNonBlankField(vararg names: String): String? =
        names.firstNotNullOfOrNull { key -> getString(key)?.trim()?.takeIf { it.isNotEmpty() } }
}
