package unnamed

/** One workspace the home screen lists for a link; a link starts with none. */
class WorkspaceEntry {
    companion object {
        fun defaultList(): List<WorkspaceEntry> = emptyList()
    }
}
