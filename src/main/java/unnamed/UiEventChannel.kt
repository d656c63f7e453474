package unnamed

/** Channel of one-off UI events of the chat screen. */
class UiEventChannel<T>
