package unnamed

/**
 * Keys of the workspace image caches. Memory keys start with the conversation id and a newline,
 * so a conversation's entries can be dropped by that prefix; disk names carry the generation (and
 * the source version when known), so files of an older root or version are never read back.
 */
object WorkspaceCacheKeys {

    /** The path without surrounding blanks and leading slashes: "/a/b.png" and "a/b.png" match. */
    fun sourceKeyOf(path: String): String = path.trim().trimStart('/')

    fun keyFor(conversationId: String, path: String): String = "$conversationId\n${sourceKeyOf(path)}"

    fun diskNameFor(conversationId: String, cacheFileName: String, generation: Long): String =
        "ws_${conversationId.hashCode().toUInt().toString(16)}_g${generation}_${flatten(cacheFileName)}"

    fun diskNameForVersion(conversationId: String, cacheFileName: String, version: String, generation: Long): String =
        "ws_${conversationId.hashCode().toUInt().toString(16)}_g${generation}_v${version.hashCode().toUInt().toString(16)}_${flatten(cacheFileName)}"

    // Path separators become underscores, so the name stays one file in the preview folder.
    private fun flatten(name: String): String = name.replace('/', '_').replace('\\', '_')
}
