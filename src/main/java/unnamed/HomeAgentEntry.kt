package unnamed

/**
 * A home entry that invites the user of one agent type ([accioKey]) to another agent
 * ([targetAccioKey]), shown as a pill with [title] and images.
 */
data class HomeAgentEntry(
    val accioKey: String,
    val title: String,
    val imageUrls: List<String>,
    val targetAccioKey: String,
) {
    /** The agent type the entry is shown for. */
    val agentType: String get() = accioKey

    /** The key of the agent the entry opens. */
    val agentKey: String get() = targetAccioKey

    /** Read out for the entry's accessibility description. */
    val contentLabel: String get() = title

    fun accioKey(): String = accioKey

    fun targetAccioKey(): String = targetAccioKey
}
