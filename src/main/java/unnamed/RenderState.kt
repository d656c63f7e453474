package unnamed

/** Render state of the chat list. */
class RenderState
