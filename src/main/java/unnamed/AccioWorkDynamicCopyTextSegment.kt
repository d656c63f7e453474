/*
 * A piece of text paired with a flag marking whether it is highlighted.
 */
package unnamed

data class AccioWorkDynamicCopyTextSegment(
    val text: String,
    val highlighted: Boolean
)
