package unnamed

/**
 * Returns whether this handler is an instance of [T].
 */
inline fun <reified T> ((Throwable) -> Unit)?.isNotNull(): Boolean = this is T
