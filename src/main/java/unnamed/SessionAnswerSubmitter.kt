/*
 * A thin layer over AccioWorkSessionGateway for answering pending session requests. Each method
 * forwards its arguments unchanged and returns the gateway's Boolean result.
 */
package unnamed

import com.galnetra.work.session.AccioWorkSessionGateway

class SessionAnswerSubmitter(
    private val sessionGateway: AccioWorkSessionGateway,
) {
    /** A dismissed request is answered as cancelled with an empty reply. */
    fun dismissRequest(requestId: String): Boolean = sessionGateway.sendText(requestId, "", true)

    fun submitText(
        requestId: String,
        text: String,
        cancelled: Boolean = false,
    ): Boolean = sessionGateway.sendText(requestId, text, cancelled)

    /**
     * With its defaults this makes a non-cancelled submission in "form" mode with no annotations.
     */
    fun submitAnswers(
        requestId: String,
        answers: Map<String, Any?>,
        cancelled: Boolean = false,
        mode: String = "form",
        annotations: Map<String, Any?>? = null,
    ): Boolean = sessionGateway.submitAnswers(requestId, answers, cancelled, mode, annotations)

    fun submitConfirmation(
        requestId: String,
        confirmed: Boolean,
        finalParams: Map<String, Any?>? = null,
        cancelled: Boolean = false,
    ): Boolean = sessionGateway.submitConfirmation(requestId, confirmed, finalParams, cancelled)

    /**
     * Unlike the other methods this takes no request id; the whole input object goes to
     * dispatchRemoteInput.
     */
    fun submitInput(input: PermissionResultInput): Boolean = sessionGateway.dispatchRemoteInput(input)
}
