package unnamed

/** State of the chat rounds list. */
class RoundsState
