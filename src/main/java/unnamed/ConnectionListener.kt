package unnamed

/** Listener of one link's connection changes. */
class ConnectionListener
