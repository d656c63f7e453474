@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

/**
 * Always throws [NotImplementedError] stating that operation is not implemented.
 * @suppress
 */
@kotlin.internal.InlineOnly
inline fun todo(): Nothing = throw NotImplementedError()

/**
 * Always throws [NotImplementedError] stating that operation is not implemented.
 * @suppress
 */
@kotlin.internal.InlineOnly
inline fun todoWithReason(reason: String): Nothing = throw NotImplementedError("An operation is not implemented: " + reason)

/**
 * Calls the specified function [block] on [T] and returns [T].
 * @suppress
 */
@SinceKotlin("1.1")
@kotlin.internal.InlineOnly
public inline fun <T> T.also(block: (T) -> Unit): T { block(this); return this }

/**
 * Calls the specified function [block] with `this` value as its receiver and returns `this` value.
 * @suppress
 */
@kotlin.internal.InlineOnly
public inline fun <T> T.applyBlock(block: T.() -> Unit): T { block(); return this }

/**
 * Calls the specified function [block] on [T] and returns [R].
 * @suppress
 */
@kotlin.internal.InlineOnly
public inline fun <T, R> T.let(block: (T) -> R): R = block(this)

/**
 * Executes the given function [action] specified number of [times].
 * @suppress
 */
@kotlin.internal.InlineOnly
public inline fun repeat(times: Int, action: (Int) -> Unit): Unit {
    // For zero or negative times the range is empty and action never runs; otherwise indices go
    // from 0 to times - 1, e.g. times = 3 gives 0, 1, 2.
    for (index in 0 until times) {
        action(index)
    }
}

/**
 * Calls the specified function [block] on [T] and returns [R].
 * @suppress
 */
@kotlin.internal.InlineOnly
public inline fun <T, R> T.runBlock(block: (T) -> R): R = block(this)

/**
 * Calls the specified function [block] and returns its result.
 * @suppress
 */
@kotlin.internal.InlineOnly
public inline fun <R> run(block: () -> R): R = block()

/**
 * Returns `this` value if it satisfies the given [predicate] or `null`,
 * if it doesn't.
 * @suppress
 */
@SinceKotlin("1.1")
@kotlin.internal.InlineOnly
public inline fun <T> T.takeIf(predicate: (T) -> Boolean): T? {
    // The predicate runs exactly once. For a nullable T, a null receiver yields null whether or
    // not it passes, so the result alone cannot tell the two cases apart.
    return if (predicate(this)) this else null
}

/**
 * Returns `this` value if it _does not_ satisfy the given [predicate] or `null`,
 * if it does.
 * @suppress
 */
@SinceKotlin("1.1")
@kotlin.internal.InlineOnly
public inline fun <T> T.takeUnless(predicate: (T) -> Boolean): T? {
    // Inverse of takeIf: the receiver is kept only when the predicate is false, and the same null
    // ambiguity applies.
    return if (!predicate(this)) this else null
}

/**
 * Calls the specified function [block] with [receiver] as its receiver and returns its result.
 * @suppress
 */
@kotlin.internal.InlineOnly
public inline fun <T, R> letOn(receiver: T, block: T.() -> R): R = receiver.block()
