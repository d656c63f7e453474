/*
 * Chat target pair whose toString prints both fields under a fixed label.
 */
package unnamed

data class SourcingChatTarget(val targetAliId: String, val chatToken: String) {

    override fun toString(): String =
        "AccioWorkSourcingChatTarget(targetAliId=$targetAliId, chatToken=$chatToken)"
}
