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
)
