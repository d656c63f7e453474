package unnamed

/** One-off UI event of the chat screen, carried by a [UiEventChannel]. */
class ChatUiEvent
