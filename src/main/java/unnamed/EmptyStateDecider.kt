package unnamed

/** Decides whether the chat screen shows its empty state. */
class EmptyStateDecider
