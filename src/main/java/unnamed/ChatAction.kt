package unnamed

/** One user action on the chat screen, carried by an [ActionChannel]. */
class ChatAction
