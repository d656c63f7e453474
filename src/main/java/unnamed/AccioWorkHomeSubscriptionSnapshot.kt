/*
 * Immutable value holding paid status, upgrade support, credit count and optional guide text.
 */
package unnamed

data class AccioWorkHomeSubscriptionSnapshot(
    val isPaidUser: Boolean,
    val supportUpgrade: Boolean,
    val remainingCredits: Int,
    val guideText: String?
)
