/*
 * Bundles a start and an end Int, compared by value.
 */
package unnamed

data class PluginRange(val start: Int, val end: Int)
