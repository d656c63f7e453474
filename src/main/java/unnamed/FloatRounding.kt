package unnamed

/**
 * The base of the math constants.
 */
open class FloatRounding
