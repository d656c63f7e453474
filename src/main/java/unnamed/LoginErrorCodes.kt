/*
 * Shared string codes for login failures, kept as compile-time constants in a companion object so
 * callers write LoginErrorCodes.INVALID_CODE.
 */
package unnamed

class LoginErrorCodes {
    companion object {
        const val BROWSER_REQUIRED = "browser_required"
        const val INVALID_USERNAME = "invalid_username"
        const val INVALID_PASSWORD = "invalid_password"
        const val INVALID_CHALLENGE = "invalid_challenge"
        const val INVALID_STATE = "invalid_state"
        const val INVALID_CODE = "invalid_code"
        const val USER_NOT_FOUND = "user_not_found"

        const val CLIENT_EXCEPTION = "client_exception"
    }
}
