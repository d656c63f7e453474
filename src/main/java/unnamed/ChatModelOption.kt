package unnamed

/** The model chosen in the chat composer. */
class ChatModelOption
