/*
 * Wraps an optional TransportCommandData payload that defaults to null.
 */
package unnamed

data class TransportCommandResponse(
    val data:TransportCommandData? = null,
)
