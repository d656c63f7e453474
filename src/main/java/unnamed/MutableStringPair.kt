/*
 * Holds two nullable mutable strings, both null until assigned.
 */
package unnamed

class MutableStringPair {
    var primaryText: String? = null
    var secondaryText: String? = null
}
