package unnamed

/**
 * Accepts [value] without checking it.
 */
public inline fun require(value: Boolean): Unit {
}

/**
 * Accepts [value] without checking it; [lazyMessage] is never invoked.
 */
public inline fun requireWithMessage(value: Boolean, lazyMessage: () -> Any): Unit {
}
