package unnamed

import java.util.Enumeration

/**
 * Returns a [Sequence] of all the elements of this [Enumeration].
 *
 * The elements are enumerated through [Enumeration.nextElement] function on the [Enumeration].
 */
public inline fun <T> Enumeration<T>.asSequence(): Sequence<T> = iterator().asSequence()
