/*
 * Copies a collection into an array without trusting its reported size. Each of the three
 * functions allocates by size, fills the array from the iterator, grows it by about half when more
 * elements arrive than expected, and trims it when fewer arrive. toTypedArray can reuse the
 * caller's array, and toArrayWith leaves the empty, allocate and trim steps to the caller.
 */
@file:Suppress("DEPRECATED_SINCE_KOTLIN_OUTSIDE_KOTLIN_SUBPACKAGE")

package unnamed

/**
 * Upper bound for the size an array is grown to while copying a collection.
 */
internal const val MAX_ARRAY_SIZE: Int = 2147483645

// -------------------------- ARRAY COPY --------------------------

private val EMPTY_ARRAY = emptyArray<Any?>()

@Deprecated(message = "This function will be made internal in a future release")
@DeprecatedSinceKotlin(warningSince = "1.9", errorSince = "2.1")
@JvmName("toArray")
fun toObjectArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) return EMPTY_ARRAY
    val iterator = collection.iterator()
    if (!iterator.hasNext()) return EMPTY_ARRAY
    var result = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // Growth example: i = 10 gives (31 ushr 1) = 15. If the result is not above i because
            // of overflow near Int.MAX_VALUE, the size becomes MAX_ARRAY_SIZE, and
            // OutOfMemoryError is thrown once i has already reached that cap.
            val newSize = ((i * 3 + 1) ushr 1).takeIf { it > i } ?: MAX_ARRAY_SIZE.takeIf { i < it }
                ?: throw OutOfMemoryError()
            result = result.copyOf(newSize)
        } else {
            // The iterator ran out before the array filled, so only the i elements written are
            // copied out.
            if (!iterator.hasNext()) return result.copyOf(i)
        }
    }
}

@Deprecated(message = "This function will be made internal in a future release")
@DeprecatedSinceKotlin(warningSince = "1.9", errorSince = "2.1")
@JvmName("toArray")
fun toTypedArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        // For an empty collection the caller's own array comes back, with slot 0 set to null to
        // mark where the contents end.
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    // Reuse the given array when it is large enough, otherwise allocate one of the same component type
    @Suppress("UNCHECKED_CAST")
    var result = if (size <= array.size) array
    else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            val newSize = ((i * 3 + 1) ushr 1).takeIf { it > i } ?: MAX_ARRAY_SIZE.takeIf { i < it }
                ?: throw OutOfMemoryError()
            result = result.copyOf(newSize)
        } else {
            if (!iterator.hasNext()) {
                // A reused caller array is not trimmed; a null after the last element marks the
                // end instead, while an array allocated here is copied down to i.
                if (result === array) {
                    array[i] = null
                    return array
                }
                return result.copyOf(i)
            }
        }
    }
}

internal inline fun <T> Collection<T>.toArrayWith(
    empty: () -> Array<Any?>,
    alloc: (Int) -> Array<Any?>,
    trim: (Array<Any?>, Int) -> Array<Any?>,
): Array<Any?> {
    val size = size
    if (size == 0) return empty()
    val iterator = iterator()
    if (!iterator.hasNext()) return empty()
    var result = alloc(size)
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            val newSize = ((i * 3 + 1) ushr 1).takeIf { it > i } ?: MAX_ARRAY_SIZE.takeIf { i < it }
                ?: throw OutOfMemoryError()
            result = result.copyOf(newSize)
        } else {
            if (!iterator.hasNext()) return trim(result, i)
        }
    }
}
