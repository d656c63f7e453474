package unnamed

/** Tracks the conversation shown on the chat screen. */
class ConversationTracker
