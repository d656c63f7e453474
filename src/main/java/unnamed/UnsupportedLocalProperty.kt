package unnamed

/**
 * Fails an attempt to access a local property reference, which is not supported.
 */
internal fun localPropertyNotSupported(): Nothing = failUnsupportedLocalProperty()

/**
 * Always throws; the Nothing type lets it stand in any expression.
 */
internal fun failUnsupportedLocalProperty(): Nothing =
    throw UnsupportedOperationException("Not supported for local property reference.")
