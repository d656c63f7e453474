package unnamed

/** State of a conversation that has only a temporary id so far. */
class TempConversationState
