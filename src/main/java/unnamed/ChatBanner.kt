package unnamed

/** The banner shown above the chat list. */
class ChatBanner
