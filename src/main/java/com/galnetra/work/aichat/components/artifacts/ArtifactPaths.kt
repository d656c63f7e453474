/*
 * Normalizes path strings found in tool data and folds refs for the same file together. classify
 * decodes percent escapes, turns backslashes into slashes and sorts a path into absolute, absolute
 * under a known root, or safe relative, rejecting anything else. mergeArtifactRefs joins refs
 * whose normalized paths are equal, or where an absolute path ends with a relative one, and keeps
 * first-seen order.
 */
package com.galnetra.work.aichat.components.artifacts

import unnamed.ArtifactRef
import java.net.URLDecoder

object ArtifactPaths {
    data class Classified(
        val path: String?,
        val absolutePath: String?,
    )

    private val ABSOLUTE_ROOT_PATTERN = Regex("^(Users|home|var|tmp|opt|private)/", RegexOption.IGNORE_CASE)
    private val WINDOWS_DRIVE_PATTERN = Regex("^[A-Za-z]:[\\\\/]")

    /**
     * Examples: "C:\a\b" becomes absolute "C:/a/b"; "./home/u/x" loses its "./" and becomes
     * absolute "/home/u/x"; "docs/../x" returns null. Absolute input is returned before any "./"
     * is stripped.
     */
    fun classify(raw: String): Classified? {
        var t = normalizeSeparators(raw.trim())
        if (t.isEmpty()) return null
        if (isAbsolutePath(t)) {
            return Classified(path = null, absolutePath = t)
        }
        while (t.startsWith("./")) t = t.substring(2)
        // Well-known root folders written without the leading slash
        if (isUnderAbsoluteRoot(t)) {
            return Classified(path = null, absolutePath = "/$t")
        }
        if (!isSafeRelativePath(t)) return null
        return Classified(path = t, absolutePath = null)
    }

    /**
     * The first ref for a file keeps its place and its path fields; later matches update only
     * cdnUrl, operation and contentVersion. A ref that matches nothing but whose displayName is
     * already taken is dropped.
     */
    fun mergeArtifactRefs(refs: List<ArtifactRef>): List<ArtifactRef> {
        val keys = mutableListOf<String>()
        val map = mutableMapOf<String, ArtifactRef>()

        // An absolute path also matches a relative one it ends with
        fun findMatchingKey(kl: ArtifactRef): String? {
            val klUsesAbs = kl.absolutePath != null
            // Example: existing relative "src/a.kt" and incoming "/home/u/p/src/a.kt" normalize to
            // "src/a.kt" and "home/u/p/src/a.kt" and match through the ends-with test; the "/"
            // prefix there stops "xsrc/a.kt" from matching.
            val klPath = normalizePath(kl.absolutePath ?: kl.path)
            if (klPath.isEmpty()) return null

            for (k in keys) {
                val art = map[k] ?: continue
                val exUsesAbs = art.absolutePath != null
                val exPath = normalizePath(art.absolutePath ?: art.path)

                if (exPath == klPath) return k
                if (klUsesAbs && !exUsesAbs && klPath.endsWith("/$exPath")) return k
                if (!klUsesAbs && exUsesAbs && exPath.endsWith("/$klPath")) return k
            }
            return null
        }

        for (kl in refs) {
            val matchedKey = findMatchingKey(kl)
            if (matchedKey != null) {
                val ex = map[matchedKey] ?: continue
                var merged = ex
                val incomingCdn = kl.cdnUrl
                if (!incomingCdn.isNullOrEmpty() && incomingCdn != ex.cdnUrl) {
                    merged = merged.withCdnUrl(incomingCdn)
                }
                when {
                    // A later DELETED overrides; a later known, non-deleted operation revives a
                    // deleted entry; in every other case the existing operation stays.
                    kl.operation == ArtifactOperation.DELETED && ex.operation != ArtifactOperation.DELETED ->
                        merged = merged.copy(operation = ArtifactOperation.DELETED)
                    kl.operation != ArtifactOperation.DELETED &&
                        kl.operation != ArtifactOperation.UNKNOWN &&
                        ex.operation == ArtifactOperation.DELETED ->
                        merged = merged.copy(operation = kl.operation)
                }
                // Only creating or modifying refs carry their contentVersion over.
                if (kl.operation == ArtifactOperation.CREATED || kl.operation == ArtifactOperation.MODIFIED) {
                    merged = merged.withContentVersion(kl.contentVersion)
                }
                map[matchedKey] = merged
            } else {
                val key = kl.displayName
                if (!map.containsKey(key)) {
                    map[key] = kl
                    keys.add(key)
                }
            }
        }

        return keys.mapNotNull { map[it] }
    }

    fun isAbsolutePath(path: String): Boolean {
        if (path.startsWith("/")) return true
        return WINDOWS_DRIVE_PATTERN.containsMatchIn(path)
    }

    private fun isUnderAbsoluteRoot(p: String): Boolean = ABSOLUTE_ROOT_PATTERN.containsMatchIn(p)

    /**
     * Splits on both separators and drops empty segments, so "a//b" passes, while any ".." segment
     * or a NUL character fails.
     */
    private fun isSafeRelativePath(relPath: String): Boolean {
        if (relPath.isEmpty() || relPath.contains('\u0000')) return false
        if (isAbsolutePath(relPath)) return false
        val segments = relPath.split('/', '\\').filter { it.isNotEmpty() }
        return !segments.contains("..")
    }

    /**
     * Strips at most one leading "./" or "/" for comparison only, e.g. "/tmp/x" and "tmp/x"
     * compare equal.
     */
    private fun normalizePath(p: String?): String {
        var t = normalizeSeparators(p.orEmpty())
        if (t.startsWith("./")) {
            t = t.substring(2)
        } else if (t.startsWith("/")) {
            t = t.substring(1)
        }
        return t.trim()
    }

    fun normalizeSeparators(path: String): String =
        decodePercent(path).replace('\\', '/')

    /**
     * Text without % is returned untouched, so a + there stays a +; with a %, URLDecoder also
     * turns + into a space. A malformed escape makes decode throw and the original is kept.
     */
    private fun decodePercent(path: String): String {
        if (!path.contains('%')) return path
        return runCatching { URLDecoder.decode(path, "UTF-8") }.getOrDefault(path)
    }
}
