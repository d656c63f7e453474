package unnamed

/** Shared constants for ws-reconnect utilities. */
object WsReconnectConstants {
    /**
     * Shared by the ws-reconnect utilities so their thread has one recognisable name.
     */
    const val THREAD_NAME = "AccioWork-WsReconnect"
}
