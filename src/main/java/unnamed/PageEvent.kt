/*
 * Page event with an id, a name, a parameter snapshot and an optional stack string.
 */
package unnamed

class PageEvent(
    val pageId: String,
    val eventName: String,
    params: Map<String, String>,
    val mainStack: String? = null
) {
    /**
     * A copy of the given map, so later changes to the caller's map don't reach it.
     */
    val params: Map<String, String> = params.toMap()
}
