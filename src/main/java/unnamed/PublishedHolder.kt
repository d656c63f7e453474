/*
 * Internal object that exposes to public inline code a false DEBUG_ENABLED flag and an empty
 * initialize.
 */
package unnamed

import kotlin.PublishedApi
import kotlin.jvm.JvmField

@PublishedApi
internal object PublishedHolder {

    @JvmField
    val DEBUG_ENABLED : Boolean = false

    // Intentionally does nothing.
    @PublishedApi
    @JvmStatic
    internal fun initialize() {
    }
}
