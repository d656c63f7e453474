package unnamed

/** One connector the user can pick for a chat. */
class ConnectorOption
