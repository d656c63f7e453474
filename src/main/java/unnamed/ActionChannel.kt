package unnamed

/** Channel of user actions the chat screen hands to its view model. */
class ActionChannel<T>
