/*
 * Mutable holder for an optional list of strings, null until set.
 */
package unnamed

class StringListHolder {
        var values: List<String>? = null
    }
