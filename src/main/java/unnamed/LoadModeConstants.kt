/*
 * Holds two integer load-mode codes, 0 for default and 1.
 */
package unnamed

object LoadModeConstants {
    const val MODE_DEFAULT = 0

    const val MODE_ALTERNATE = 1
}
