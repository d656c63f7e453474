/*
 * Turns a list of integer positions into a single comma-joined parameter, or into no parameter
 * when the list is empty.
 */
package unnamed

// 将 AIGC 位置列表转为以逗号分隔的参数。
object AigcPositionParams {
    const val positionsKey = "accio_aigc_positions"

    fun buildPositionParams(positions: List<Int>): Map<String, String> {
        if (positions.isEmpty()) return emptyMap()
        return mapOf(positionsKey to positions.joinToString(","))
    }
}
