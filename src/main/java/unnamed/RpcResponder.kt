/*
 * Answers an RPC event at most once by sending a ui/rpc-result payload keyed by the event's
 * callId, then passes the acceptance flag to the completion callback.
 */
package unnamed

class RpcResponder(
    val event: ContentSlotEvent,
    private val reply: (Map<String, Any?>) -> Unit = {},
    private val completion: (Boolean) -> Unit = {}
) {
    var replied = false

    fun respond(accepted: Boolean, error: String? = null) {
        if (replied) return
        replied = true
        val callId = event.body["callId"]
        // A callId that is neither a String nor a Number skips the reply, but completion still
        // runs.
        val isValidCallId = callId is String || callId is Number
        if (isValidCallId) {
            val payload = mutableMapOf<String, Any?>(
                "type" to "ui/rpc-result",
                "callId" to callId
            )
            if (error != null) {
                payload["error"] = error
            } else {
                payload["result"] = mapOf("accepted" to accepted)
            }
            reply(payload)
        }
        completion(accepted)
    }
}
