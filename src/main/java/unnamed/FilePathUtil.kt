/*
 * Normalizes file paths and link targets that appear inside workspace files. splitWorkspacePath
 * and buildFullPath split a path into a root plus a relative part and join them back. Link
 * resolution goes through sanitizeUrl first, which rejects anchors, web and other scheme links and
 * yields a decoded local path. resolveUrlForFile sends only "./" and "../" links on to
 * resolveRelativeUrl, which joins them to the current file's directory and collapses the dot
 * segments with normalizeWorkspacePath.
 */
package unnamed

import java.net.URLDecoder

object FilePathUtil {

    /**
     * Splits [filePath] into a root and a path relative to it.
     * Paths under [workspaceRoot] are made relative to it; other absolute paths
     * are split at their last slash.
     */
    fun splitWorkspacePath(filePath: String, workspaceRoot: String): Pair<String, String> {
        // Trailing slashes are trimmed only for the prefix test, and the root is returned as
        // given: root "/ws/" with "/ws/a/b.md" gives ("/ws/", "a/b.md"). An empty or all-slash
        // root skips this branch.
        val normalizedWorkspaceRoot = workspaceRoot.trimEnd('/')
        if (normalizedWorkspaceRoot.isNotEmpty() && filePath.startsWith("$normalizedWorkspaceRoot/")) {
            val rel = filePath.removePrefix("$normalizedWorkspaceRoot/")
            return workspaceRoot to rel
        }
        if (filePath.startsWith("/")) {
            val lastSlash = filePath.lastIndexOf('/')
            // A file directly under "/" (lastSlash 0) or a path ending in "/" does not split here,
            // so "/x.png" falls through to (workspaceRoot, "x.png"). "/tmp/x.png" gives ("/tmp",
            // "x.png").
            if (lastSlash > 0 && lastSlash < filePath.length - 1) {
                val parentDir = filePath.substring(0, lastSlash)
                val rel = filePath.substring(lastSlash + 1)
                return parentDir to rel
            }
        }
        return workspaceRoot to filePath.removePrefix("/")
    }

    /**
     * Collapses "." and ".." segments, so "a/./b/../c" becomes "a/c". It returns null when ".."
     * climbs above the first segment or when nothing is left, as with "/" or "./". A leading slash
     * is kept.
     */
    private fun normalizeWorkspacePath(path: String): String? {
        val isAbsolute = path.startsWith("/")
        val parts = mutableListOf<String>()
        for (part in path.split('/')) {
            when (part) {
                "", "." -> continue
                ".." -> {
                    if (parts.isEmpty()) return null
                    parts.removeAt(parts.size - 1)
                }

                else -> parts.add(part)
            }
        }
        val normalized = parts.joinToString("/")
        if (normalized.isEmpty()) return null
        return if (isAbsolute) "/$normalized" else normalized
    }

    private fun isRelativeUrl(rawUrl: String): Boolean {
        val trimmed = rawUrl.trim()
        val cleaned = (if (trimmed.lowercase().startsWith("file://")) trimmed.substring(7) else trimmed)
            .replace('\\', '/')
            .substringBefore('#')
            .substringBefore('?')
        return cleaned.startsWith("./") || cleaned.startsWith("../")
    }

    /**
     * Returns null for blank input, fragment-only links, the listed schemes and any other "://"
     * link. Otherwise it returns the path without its query or fragment, URL-decoded, with one
     * leading "./" removed. For example, "./docs/a%20b.md?x=1#top" becomes "docs/a b.md".
     */
    fun sanitizeUrl(url: String): String? {
        val candidate = url.trim()
        if (candidate.isEmpty() || candidate.startsWith("#")) return null

        val lower = candidate.lowercase()
        return when {
            // The return inside these branches leaves sanitizeUrl at once, so the trailing let
            // block never sees these cases.
            lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("mailto:") ||
                    lower.startsWith("tel:") || lower.startsWith("enalibaba:") -> return null

            lower.startsWith("file://") -> candidate.removePrefix("file://")
            candidate.contains("://") -> return null
            else -> candidate
        }.substringBefore('#').substringBefore('?').let { basePath ->
            val decoded = runCatching { URLDecoder.decode(basePath.replace("+", "%2B"), "UTF-8") }.getOrDefault(basePath)
            val normalized = decoded.replace('\\', '/').removePrefix("./")
            // Paths starting with "~" are rejected instead of being expanded.
            if (normalized.isBlank() || normalized.startsWith("~")) null else normalized
        }
    }

    fun resolveRelativeUrl(currentFilePath: String, rawUrl: String): String? {
        val url = sanitizeUrl(rawUrl) ?: return null
        // Absolute links are returned as sanitized, without dot-segment normalization.
        if (url.startsWith("/")) {
            return url
        }

        // The directory part of the current file, ignoring its query or fragment. When the path
        // has no slash it is empty and the link stands alone.
        val baseDir = currentFilePath
            .replace('\\', '/')
            .substringBefore('?')
            .substringBefore('#')
            .substringBeforeLast('/', "")
        val combined = if (baseDir.isEmpty()) url else "$baseDir/$url"
        // For example, current "/ws/notes/a.md" with "../img/p.png" combines to
        // "/ws/notes/../img/p.png" and normalizes to "/ws/img/p.png".
        return normalizeWorkspacePath(combined)
    }

    fun resolveUrlForFile(currentFilePath: String, rawUrl: String): String? {
        // Sanitizing first filters out links that must be rejected. Non-relative results such as
        // "img/p.png" or "/abs/p.png" come back unchanged and are not joined to the file's
        // directory.
        val url = sanitizeUrl(rawUrl) ?: return null
        return if (isRelativeUrl(rawUrl)) resolveRelativeUrl(currentFilePath, rawUrl) else url
    }

    fun buildFullPath(fileName: String, root: String, path: String): String {
        // If either part is blank, the bare file name is the result. Otherwise root "/ws/" and
        // path "a.md" give "/ws/a.md".
        if (root.isBlank() || path.isBlank()) {
            return fileName
        }
        return "${root.trimEnd('/')}/$path"
    }
}
