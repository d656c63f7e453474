package unnamed

/** A suggested prompt on the chat screen. */
class Suggestion
