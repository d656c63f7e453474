package unnamed

/** Where a connector authorization starts (the provider's login page) and the gateway page it comes back to. */
data class AuthorizationRedirect(
    val authorizationUrl: String,
    val callbackUrl: String,
)
