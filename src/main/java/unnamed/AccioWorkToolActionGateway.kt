package unnamed

import com.galnetra.work.session.AccioWorkSessionGateway

/**
 * What the chat's tool cards send back to the agent (permission results, ask-user answers and
 * replies), routed through the session gateway to the link of the request's conversation.
 */
class AccioWorkToolActionGateway(private val sessionGateway: AccioWorkSessionGateway) {
    fun submitInput(input: PermissionResultInput): Boolean = sessionGateway.dispatchRemoteInput(input)

    fun submitText(requestId: String, text: String, cancelled: Boolean): Boolean =
        sessionGateway.sendText(requestId, text, cancelled)

    fun submitAnswers(requestId: String, answers: Map<String, Any>, cancelled: Boolean, mode: String): Boolean =
        sessionGateway.submitAnswers(requestId, answers, cancelled, mode, null)

    /** A dismissed question is answered as cancelled with an empty reply. */
    fun dismissRequest(requestId: String): Boolean = sessionGateway.sendText(requestId, "", true)
}
