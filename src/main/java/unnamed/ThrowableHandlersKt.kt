package unnamed

/**
 * Returns the same object, because both handler types already are this function type.
 */
internal fun CancelHandler.asHandler(): (Throwable?) -> Unit = this

internal fun ThrowableHandler.asHandler(): (Throwable?) -> Unit = this

internal fun ((Throwable?) -> Unit).invokeHandler(cause: Throwable?) {
    this(cause)
}

/**
 * Returns whether this handler is an instance of [T].
 */
inline fun <reified T> ((Throwable) -> Unit)?.isNotNull(): Boolean = this is T
