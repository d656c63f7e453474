/*
 * Holds top and bottom spacing for each markdown block kind, with more around higher headings,
 * e.g. h1 gets 6 above and 3 below while h6 gets 4 and 2.
 */
package unnamed

class MarkdownSpacing(
    val h1Top: Int = 6,
    val h1Bottom: Int = 3,
    val h2Top: Int = 6,
    val h2Bottom: Int = 3,
    val h3Top: Int = 5,
    val h3Bottom: Int = 2,
    val h4Top: Int = 5,
    val h4Bottom: Int = 2,
    val h5Top: Int = 4,
    val h5Bottom: Int = 2,
    val h6Top: Int = 4,
    val h6Bottom: Int = 2,
    val listTop: Int = 3,
    val listBottom: Int = 1,
    val quoteTop: Int = 3,
    val quoteBottom: Int = 2,
    val dividerTop: Int = 3,
    val dividerBottom: Int = 3,
    val normalTop: Int = 3,
    val normalBottom: Int = 2,
    val tableTop: Int = 3,
    val tableBottom: Int = 2
)
