package unnamed

/** State of the current chat round. */
class ChatRoundState
