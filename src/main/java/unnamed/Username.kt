/*
 * Holds a single username string that is set at construction and read-only afterward.
 */
package unnamed

class Username(username: String) {
    val username: String = username
}
