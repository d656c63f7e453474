/*
 * Immutable name/value pair; attrValues is a single string, not a list.
 */
package unnamed

data class Attribute(
    val attrName: String,
    val attrValues: String
)
