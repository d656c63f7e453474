/*
 * Pairs a list of items with a raw byte payload.
 */
package unnamed

class PayloadItems<T>(val items: List<T>, val rawPayload: ByteArray)
