/*
 * Mutable holder of an optional title, subtitle and item pair list.
 */
package unnamed

class ListingPayload {
    var title: String? = null

    var subtitle: String? = null

    var items: List<MutableStringPair>? = null
}
