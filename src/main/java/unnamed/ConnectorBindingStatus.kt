package unnamed

/** The gateway's answer whether the signed-in user has an authorized Alibaba connector; rawResponse is the body it came in. */
data class ConnectorBindingStatus(
    val bound: Boolean,
    val rawResponse: String,
) {
    fun isBound(): Boolean = bound
}
