package unnamed

import kotlin.reflect.KProperty

/**
 * Lets a [Lazy] serve as a property delegate by returning its [Lazy.value].
 */
@Suppress("NOTHING_TO_INLINE")
public inline operator fun <T> Lazy<T>.getValue(thisRef: Any?, property: KProperty<*>): T = value

/**
 * Creates a [Lazy] that is already initialized with the given [value].
 */
public fun <T> lazyOf(value: T): Lazy<T> = InitializedLazyImpl(value)

private class InitializedLazyImpl<out T>(override val value: T) : Lazy<T> {
    override fun isInitialized(): Boolean = true
    override fun toString(): String = value.toString()
}
