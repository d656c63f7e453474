package unnamed

/** State of the chat bottom panel. */
class ChatPanelState
