/*
 * Defines noop, a top-level function whose body does nothing.
 */
package unnamed

import kotlin.SinceKotlin

@SinceKotlin(version = "1.9")
public fun noop() : Unit {}
