@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.PublishedApi
import kotlin.SinceKotlin
import kotlin.internal.InlineOnly
import kotlin.jvm.JvmField

@JvmField
internal val checker: TypeChecker = DefaultTypeChecker()

@PublishedApi
@SinceKotlin("1.2")
internal fun isAtLeast(major: Int, minor: Int, patch: Int): Boolean {
    // Compares against the running library version, patch level included.
    return Version.CURRENT.isAtLeast(major, minor, patch)
}

/**
 * Casts this instance to [TargetType], throwing [ClassCastException] if the instance is
 * not actually an instance of [TargetType].
 *
 * When the instance's class was loaded by a different classloader than [TargetType],
 * a [ClassNotFoundException] naming both classloaders is thrown instead.
 */
@InlineOnly
public inline fun <reified TargetType : Any> Any.castOrThrow(): TargetType {
    return try {
        // The reified type makes this a real checked cast, not an unchecked one.
        this as TargetType
    } catch (e: ClassCastException) {
        val fromClassLoader = javaClass.classLoader
        val toClassLoader = TargetType::class.java.classLoader
        // Classes with the same name from different classloaders are distinct types, so the cast
        // fails even when names match. The thrown exception reports both loaders.
        if (fromClassLoader != toClassLoader) {
            throw ClassNotFoundException(
                "Instance class was loaded from a different classloader: " +
                        "$fromClassLoader, base type classloader: $toClassLoader", e
            )
        } else {
            // Same loader: the original ClassCastException propagates unchanged.
            throw e
        }
    }
}
