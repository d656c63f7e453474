package unnamed

/**
 * Auto-setup result.
 */
data class AutoSetupResult(
    val deviceId: String,
    val deviceName: String,
    val agentId: String,
    val agentName: String,
    val conversationId: String
)
