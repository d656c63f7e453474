/*
 * Wraps an untyped, optional command result, null by default.
 */
package unnamed

data class TransportCommandData(
    val result: Any? = null
)
