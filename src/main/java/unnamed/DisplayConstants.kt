/*
 * Declares one top-level compile-time constant, DEFAULT_COUNT, equal to 4.
 */
package unnamed

const val DEFAULT_COUNT = 4
