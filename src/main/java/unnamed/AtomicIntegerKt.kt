/*
 * Lets callers read an AtomicInteger through a value property and write it through setValue.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger

val AtomicInteger.value: Int
    get() = get()

fun AtomicInteger.setValue(value: Int) {
    set(value)
}
