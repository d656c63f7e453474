/*
 * Decides what happens to each chat-store emission: after armSkip, empty emissions are ignored
 * until the first non-empty one clears the flag; an empty emission after an earlier snapshot
 * clears, and anything else applies.
 */
package unnamed

import com.galnetra.work.aichat.ChatStoreEmissionDecision

internal class EmissionGate {
    var skipNextEmission: Boolean = false

    fun decideEmission(messagesEmpty: Boolean, hadPreviousSnapshot: Boolean): ChatStoreEmissionDecision {
        if (skipNextEmission) {
            if (messagesEmpty) {
                return ChatStoreEmissionDecision.IGNORE
            }
            skipNextEmission = false
        }
        return if (messagesEmpty && hadPreviousSnapshot) {
            ChatStoreEmissionDecision.CLEAR
        } else {
            ChatStoreEmissionDecision.APPLY
        }
    }

    fun armSkip() {
        skipNextEmission = true
    }
}
