package com.galnetra.work.aichat.filepreview.web

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * The fixed web-preview origin. Builds the viewer URL and resolves request URLs on the preview
 * host to a bundled asset, the doc page, a bridge payload or a rejection.
 *
 * - [origin] is the preview host; only URLs below it are resolved.
 * - [previewName] is the bundled asset directory that asset paths are mapped into.
 * - [docPath] and [bridgePath] are the two fixed non-asset routes.
 */
internal object WebDocPreviewOrigin {
    const val previewName: String = "office-preview"

    const val origin: String = "https://accio-preview.local"
    const val docPath: String = "/doc"
    const val bridgePath: String = "/bridge"

    const val assetsPrefix = "/assets/"

    /**
     * Builds the viewer URL for [kind], optionally carrying the bridge token.
     * [bridgeToken] is appended to the query string as it is.
     */
    fun buildPreviewUrl(kind: WebDocPreviewKind, bridgeToken: String? = null): String {
        val tokenParam = bridgeToken?.let { "&bridgeToken=$it" } ?: ""
        return "$origin${assetsPrefix}index.html?kind=${kind.slug}$tokenParam"
    }

    /**
     * Resolves a preview request URL. Anything off the preview host, an unknown path, or an
     * unsafe asset path resolves to [Resolved.Rejected].
     */
    fun resolve(url: String): Resolved {
        if (!url.startsWith("$origin/")) return Resolved.Rejected
        val rest = url.substring(origin.length)
        val pathAndQuery = rest.substringBefore('#')
        val path = pathAndQuery.substringBefore('?')
        val query = pathAndQuery.substringAfter('?', "")
        if (path == docPath) return Resolved.Doc
        if (path == bridgePath) {
            val payload = findQueryParam(query, "data") ?: return Resolved.Rejected
            return Resolved.Bridge(payload)
        }
        if (!path.startsWith(assetsPrefix)) return Resolved.Rejected
        val assetRelPath = path.substring(assetsPrefix.length)
        if (!isSafeRelativePath(assetRelPath)) return Resolved.Rejected
        return Resolved.Asset(
            relPath = "$previewName/$assetRelPath",
            mimeType = mimeTypeFor(assetRelPath),
        )
    }

    private fun isSafeRelativePath(rel: String): Boolean {
        if (rel.isEmpty()) return false
        if (rel.startsWith('/') || rel.contains('\\')) return false
        val lower = rel.lowercase()
        if (lower.contains("") || lower.contains("") || lower.contains("")) return false
        return rel.split('/').all { seg -> seg.isNotEmpty() && seg != "." && seg != ".." }
    }

    fun mimeTypeFor(relPath: String): String {
        val extension = relPath.substringAfterLast('.', "").lowercase()
        return when (extension) {
            "html" -> "text/html"
            "js" -> "text/javascript"
            "css" -> "text/css"
            "json" -> "application/json"
            "svg" -> "image/svg+xml"
            "png" -> "image/png"
            else -> "application/octet-stream"
        }
    }

    private fun findQueryParam(query: String, name: String): String? {
        if (query.isEmpty()) return null
        for (pair in query.split('&')) {
            val eq = pair.indexOf('=')
            if (eq > 0 && pair.substring(0, eq) == name) {
                return try {
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    null
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        }
        return null
    }

    /**
     * Whether [url] is on the preview host and its path, without query and fragment, is the
     * bridge path.
     */
    fun isBridgeUrl(url: String): Boolean {
        if (!url.startsWith("$origin/")) return false
        val path = url.substring(origin.length).substringBefore('#').substringBefore('?')
        return path == bridgePath
    }

    /** Whether [url] targets the preview host. */
    fun isPreviewUrl(url: String): Boolean = url.startsWith("$origin/")

    /** Result of [resolve]. */
    sealed interface Resolved {
        /** The document page. */
        data object Doc : Resolved

        /** A bundled static asset at [relPath] with its computed [mimeType]. */
        data class Asset(val relPath: String, val mimeType: String) : Resolved

        /** A bridge request carrying the decoded [payload]. */
        data class Bridge(val payload: String) : Resolved

        /** Off the preview host, unsafe path, or unknown route. */
        data object Rejected : Resolved
    }
}
