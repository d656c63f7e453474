package unnamed

/** Turns a file path of a chat into its path relative to the workspace and its absolute path. */
object WorkspacePathResolver {
    /**
     * Paths under [workspaceRoot] become relative to it; other absolute paths are split at their
     * last slash (see [FilePathUtil.splitWorkspacePath]). The absolute path joins the two again.
     */
    fun resolve(filePath: String, workspaceRoot: String): Pair<String, String> {
        val (base, relative) = FilePathUtil.splitWorkspacePath(filePath, workspaceRoot)
        val absolute = if (base.isEmpty()) relative else base.trimEnd('/') + "/" + relative
        return relative to absolute
    }
}
