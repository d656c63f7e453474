package unnamed

/** Markers of ordered markdown lists: numbers on the first level, letters below it. */
object ListMarkerFormatter {

    /** The first level counts 1, 2, 3 ... as given. */
    fun formatLevelOne(pointIndex: Int): String = pointIndex.toString()

    /** Deeper levels take a zero-based index: 0 -> a, 25 -> z, 26 -> aa. */
    fun formatLevelTwo(index: Int): String {
        if (index < 0) return (index + 1).toString()
        val sb = StringBuilder()
        var n = index
        while (true) {
            sb.append('a' + n % 26)
            n = n / 26 - 1
            if (n < 0) break
        }
        return sb.reverse().toString()
    }
}
