package unnamed

import kotlin.jvm.JvmField

/**
 * Caches the platform line separator.
 */
internal object LineSeparatorHolder {
    /**
     * Read once when the object initializes. Throws NullPointerException if the property is unset.
     */
    @JvmField
    val LINE_SEPARATOR: String = System.getProperty("line.separator")!!
}
