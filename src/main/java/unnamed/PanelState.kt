package unnamed

/** State of a chat panel. */
class PanelState
