package unnamed

/**
 * Top and bottom spacing for each block kind. By default headings get more room than body blocks,
 * and h1 and h2 get the most.
 */
class MarkdownSpacing(
    val h1TopSpacing: Int = 6,
    val h1BottomSpacing: Int = 3,
    val h2TopSpacing: Int = 6,
    val h2BottomSpacing: Int = 3,
    val h3TopSpacing: Int = 5,
    val h3BottomSpacing: Int = 2,
    val h4TopSpacing: Int = 5,
    val h4BottomSpacing: Int = 2,
    val h5TopSpacing: Int = 4,
    val h5BottomSpacing: Int = 2,
    val h6TopSpacing: Int = 4,
    val h6BottomSpacing: Int = 2,
    val listTopSpacing: Int = 3,
    val listBottomSpacing: Int = 1,
    val quoteTopSpacing: Int = 3,
    val quoteBottomSpacing: Int = 2,
    val dividerTopSpacing: Int = 3,
    val dividerBottomSpacing: Int = 3,
    val normalTopSpacing: Int = 3,
    val normalBottomSpacing: Int = 2,
    val tableTopSpacing: Int = 3,
    val tableBottomSpacing: Int = 2
)
