/*
 * One metric reading, holding name, value and unit as strings.
 */
package unnamed

data class ReceptionMetric(
    val name: String,
    val value: String,
    val unit: String,
)
