package unnamed

/** The chat screen's list adapter is the round adapter manager under this name. */
typealias ChatRoundsAdapter = ChatRoundAdapterManager
