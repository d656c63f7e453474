package unnamed

/**
 * The home task promotion config: how often the task panel may show ([fatigue]), the panel copy,
 * the task cards, and the sources/agents it must not show for ([blacklist]).
 */
internal data class ChatConfig(
    val fatigue: HomeTaskFatigue,
    val panel: HomeTaskPanel,
    val cards: List<HomeTaskCard>,
    val blacklist: HomeTaskBlacklist,
    /** Whether the user may close the panel by swiping, back or an outside tap (the panel's "dismissible", true when absent). */
    val isDismissible: Boolean = true,
) {
    /**
     * The compact task panel is the title-only one (no welcome text, no lone subtitle), the form
     * the task title header draws smaller.
     */
    fun isCompactLayout(): Boolean = !panel.hasWelcomeText() && !panel.hasOnlySubtitle()
}
