package unnamed

/** State of the chat session holder. */
class SessionHolderState
