package unnamed

/** An event waiting for its conversation to be observed. */
class PendingEvent(val conversationId: String)
