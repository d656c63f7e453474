package unnamed

/** Tracks rendering of the chat list. */
class RenderTracker
