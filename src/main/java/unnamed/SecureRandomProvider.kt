/*
 * Shares a single SecureRandom, created on first access to this object.
 */
package unnamed

import java.security.SecureRandom

object SecureRandomProvider {
    val secureRandom: SecureRandom = SecureRandom()
}
