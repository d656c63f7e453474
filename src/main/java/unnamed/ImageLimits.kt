/*
 * Holds one shared image dimension constant, MAX_DIMENSION, set to 65535.
 */
package unnamed

object ImageLimits {
    const val MAX_DIMENSION = 65535
}
