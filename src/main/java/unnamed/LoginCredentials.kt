/*
 * Holds a fixed username plus an optional password character array and an optional session.
 */
package unnamed

class LoginCredentials(
    val username: String) {
    var password: CharArray? = null
    var session: UserAttributes? = null
}
