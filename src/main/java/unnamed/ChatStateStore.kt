package unnamed

/** Holds the chat screen state. */
class ChatStateStore
