package unnamed

/** One requirement line of a sourcing card's matches sheet and whether the item meets it. */
data class MatchInfo(val content: String, val isMatched: Boolean)
