/*
 * Rewrites share links to point at the https share host for the current domain and environment.
 * The input is parsed with java.net.URI, and the link is rebuilt from the raw, still-encoded
 * parts. A string that fails to parse is returned unchanged.
 */
package unnamed

import java.net.URI

/**
 * 仅替换 scheme 和 host，path/query/fragment 原样保留。
 */
internal object ShareUrlNormalizer {
    fun normalizeShareUrl(rawShareUrl: String): String {
        return try {
            val uri = URI(rawShareUrl)
            val shareHost = getShareHost()
            buildString {
                append("https://")
                append(shareHost)
                if (!uri.rawPath.isNullOrEmpty()) {
                    append(uri.rawPath)
                }
                if (!uri.rawQuery.isNullOrEmpty()) {
                    append("?")
                    append(uri.rawQuery)
                }
                if (!uri.rawFragment.isNullOrEmpty()) {
                    append("#")
                    append(uri.rawFragment)
                }
            }
        } catch (e: Exception) {
            rawShareUrl
        }
    }

    fun getShareHost(): String {
        val base = if (DomainSwitch.useAiDomain()) {
            "www.brand-ai.example"
        } else {
            "www.brand.example"
        }
        return if (WsUrlBuilder.isPreEnv()) "pre-$base" else base
    }
}
