/*
 * Input for one auth request; only username is required, the rest start null.
 */
package unnamed

import com.microsoft.identity.client.claims.ClaimsRequest

class AuthRequest(val username: String) {
    var claimsRequest: ClaimsRequest? = null
    var password: CharArray? = null
    var scopes: List<String>? = null
}
