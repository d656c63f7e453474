package unnamed

/** How an authorization in the web page ended, with the text shown to the user. */
data class AuthResult(
    val success: Boolean,
    val message: String,
)
