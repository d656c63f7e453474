package unnamed

/** Notifications of the chat screen, by key. */
class NotificationMap
