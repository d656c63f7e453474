package unnamed

/** An event of the chat screen. */
class ChatEvent
