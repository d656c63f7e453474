/*
 * stash and take share one concurrent map, so they can be called from different threads.
 */
package unnamed

import com.galnetra.work.sdk.aichat.model.Attachment
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps attachments in memory under a random token until they are taken once.
 */
internal object AttachmentStash {
    private val pendingAttachments = ConcurrentHashMap<String, List<Attachment>>()

    fun stash(attachments: List<Attachment>): String? {
        // An empty list gets no token, so a later take(null) just returns an empty list.
        if (attachments.isEmpty()) {
            return null
        }
        val token = java.util.UUID.randomUUID().toString()
        pendingAttachments[token] = attachments
        return token
    }

    fun take(token: String?): List<Attachment> {
        if (token.isNullOrBlank()) {
            return emptyList()
        }

        // Removal makes each token single-use; unknown or already taken tokens return an empty
        // list.
        return pendingAttachments.remove(token).orEmpty()
    }
}
