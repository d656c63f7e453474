package unnamed

/**
 * One decision about the Alibaba authorization banner of the chat screen: whether it shows, why
 * (e.g. "query_success", "plugin_inactive"), a one-line summary of the auth state for the log, and
 * whether the Alibaba plugin was active when it was decided.
 */
data class AuthBannerUpdate(
    val visible: Boolean,
    val reason: String,
    val stateSummary: String,
    val pluginActive: Boolean,
)
