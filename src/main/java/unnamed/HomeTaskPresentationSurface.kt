package unnamed

/**
 * Snapshot of the lifecycle/visibility signals used to decide whether the home task
 * surface can be presented in the current host.
 */
internal data class HomeTaskPresentationSurface(
    val resumed: Boolean,
    val visible: Boolean,
    val hidden: Boolean,
    val viewShown: Boolean,
    val sidebarVisible: Boolean,
    val hasBackStack: Boolean,
    val hostAllowsPresentation: Boolean,
    val hasWindowFocus: Boolean,
) {
    /**
     * An open sidebar or any back-stack entry counts as not fully visible.
     */
    fun isFullyVisible(): Boolean {
        return resumed && visible && !hidden && viewShown && !sidebarVisible && !hasBackStack
    }

    /**
     * Presentation needs full visibility plus host permission and window focus; any one false
     * signal blocks it.
     */
    fun shouldPresent(): Boolean {
        return isFullyVisible() && hostAllowsPresentation && hasWindowFocus
    }
}
