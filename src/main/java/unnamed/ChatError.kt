package unnamed

/** An error shown on the chat screen. */
class ChatError(val message: String?)
