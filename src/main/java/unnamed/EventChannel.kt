package unnamed

/** Channel of events of type [T] for the chat screen. */
class EventChannel<T>
