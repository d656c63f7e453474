package unnamed

/** Emits events of type [T] to the chat screen. */
class EventEmitter<T>
