package unnamed

/**
 * File names of downloaded task artifacts in the preview cache. The plain name is fixed per
 * conversation, file and source version; the versioned name also carries the workspace
 * generation, so a file fetched under an older workspace root is never read back. Without a
 * source version there is no versioned name.
 */
object CacheKeys {

    fun plainKey(conversationId: String, fileName: String, sourceVersion: String): String =
        "art_${hex(conversationId)}_${hex(sourceVersion)}_${flatten(fileName)}"

    fun versionedKey(conversationId: String, fileName: String, sourceVersion: String, generation: Long): String? {
        if (sourceVersion.isBlank()) return null
        return "art_${hex(conversationId)}_g${generation}_${hex(sourceVersion)}_${flatten(fileName)}"
    }

    private fun hex(value: String): String = value.hashCode().toUInt().toString(16)

    // Only the last path segment is kept, prefixed by a hash of the whole path, so the name stays
    // one file in the preview folder and files from different folders stay apart.
    private fun flatten(fileName: String): String =
        fileName.replace('\\', '/').let { "${hex(it)}_${it.substringAfterLast('/')}" }
}
