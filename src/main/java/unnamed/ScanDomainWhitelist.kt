/*
 * Checks a scanned URL's http(s) host against a set that merges built-in hosts with a
 * comma-separated list from remote config. Both sources pass through normalizeHost, and matching
 * is exact, so each subdomain needs its own entry. Debug builds skip the check. The set is rebuilt
 * on every call, so config changes apply at once.
 */
package unnamed

import com.alibaba.android.sourcingbase.SourcingBase
import com.taobao.orange.OrangeConfig
import java.net.URI

object ScanDomainWhitelist {
    private const val CONFIG_GROUP = "accio_work_config"
    private const val CONFIG_KEY = "scan_domain_whitelist"
    private const val MAX_URL_LENGTH = 4096

    private val DEFAULT_HOSTS = listOf(
        "galnetra.com",
        "www.galnetra.com",
        "pre-www.galnetra.com",
        "accio-ai.com",
        "www.accio-ai.com",
        "pre-www.accio-ai.com"
    )

    @JvmStatic
    fun getAllowedHosts(): Set<String> {
        // linkedSetOf keeps the defaults first and drops duplicates that also come from config.
        val merged = linkedSetOf<String>()
        merged.addAll(getDefaultHosts())
        merged.addAll(parseHosts(readConfigWhitelist()))
        return merged
    }

    @JvmStatic
    fun isAllowedUrl(rawUrl: String?): Boolean {
        return isUrlAllowed(rawUrl, isDebugBuild(), getAllowedHosts())
    }

    fun buildCandidateUrls(rawUrl: String?): List<String> {
        return buildUrlList(rawUrl, isDebugBuild(), getAllowedHosts())
    }

    private fun getDefaultHosts(): Set<String> {
        return DEFAULT_HOSTS.mapNotNull(::normalizeHost).toSet()
    }

    internal fun isUrlAllowed(
        rawUrl: String?,
        isDebug: Boolean,
        allowedHosts: Set<String>,
    ): Boolean {
        if (isDebug) {
            return true
        }
        // Empty input and input over 4096 characters are refused before URI parsing.
        if (rawUrl.isNullOrBlank() || rawUrl.length > MAX_URL_LENGTH) {
            return false
        }
        val host = extractHost(rawUrl) ?: return false
        return isHostAllowed(host, allowedHosts)
    }

    internal fun buildUrlList(
        rawUrl: String?,
        isDebug: Boolean,
        allowedHosts: Set<String>,
    ): List<String> {
        // In debug, only the scanned URL's own host is offered; if no host can be extracted, the
        // full list is built instead.
        if (isDebug) {
            val host = extractHost(rawUrl.orEmpty())
            if (host != null) {
                return buildList {
                    add("https://$host")
                }
            }
        }
        return allowedHosts.sorted().map { host -> "https://$host" }
    }

    private fun isDebugBuild(): Boolean {
        // Any failure reading the runtime context counts as a release build, so the check stays
        // on.
        return runCatching { SourcingBase.getInstance().getRuntimeContext().isDebug() }.getOrDefault(false)
    }

    private fun isHostAllowed(host: String, allowedHosts: Set<String>): Boolean {
        val normalizedHost = normalizeHost(host) ?: return false
        return normalizedHost in allowedHosts
    }

    // Lowercases and strips surrounding dots; rejects values without a dot or with whitespace, control or URL delimiter characters.
    private fun normalizeHost(value: String?): String? {
        // Example: " .Example.COM. " becomes "example.com"; "localhost" is rejected because it has
        // no dot.
        val normalized = value?.trim()?.lowercase()?.trim('.') ?: return null
        if (normalized.isEmpty() || '.' !in normalized) {
            return null
        }
        if (normalized.any { it.isWhitespace() || it.isISOControl() }) {
            return null
        }
        if (normalized.any { it in "/?#@:" }) {
            return null
        }
        return normalized
    }

    private fun parseHosts(raw: String?): Set<String> {
        if (raw.isNullOrBlank()) {
            return emptySet()
        }
        // Example: "a.com, ,B.com" yields {a.com, b.com}, and normalizeHost drops the blank piece.
        return raw.split(',')
            .mapNotNull(::normalizeHost)
            .toSet()
    }

    private fun extractHost(rawUrl: String): String? {
        // A malformed URI yields null instead of throwing; a URI with no host has a null uri.host,
        // which normalizeHost rejects.
        val uri = runCatching { URI(rawUrl.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            return null
        }
        return normalizeHost(uri.host)
    }

    private fun readConfigWhitelist(): String? {
        return runCatching {
            // The empty default means a missing key adds no hosts; if the call throws, the result
            // is null, which parseHosts also treats as empty.
            OrangeConfig.getInstance().getConfig(CONFIG_GROUP, CONFIG_KEY, "")
        }.getOrNull()
    }
}
