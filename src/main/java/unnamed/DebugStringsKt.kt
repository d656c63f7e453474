/*
 * Builds short debug labels from an object's simple class name or hex identity hash, falling back
 * when a continuation's own toString throws.
 */
package unnamed

import kotlin.coroutines.Continuation

public fun Any.classSimpleName(): String =
        javaClass.simpleName

public fun Any.hexAddress(): String =
        Integer.toHexString(System.identityHashCode(this))

internal fun continuationToString(continuation: Continuation<*>): String =
    if (continuation is DispatchedContinuation<*>) continuation.toString()
    else runCatching { "$continuation@${continuation.hexAddress()}" }
        .getOrElse { "${continuation.javaClass.name}@${continuation.hexAddress()}" }
