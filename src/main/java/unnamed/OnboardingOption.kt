/*
 * Onboarding option data with a matcher that checks an id against its option ids, ignoring case
 * and surrounding whitespace.
 */
package unnamed

data class AccioWorkOnboardingOption(
    val optionName: String,
    val action: ActionLink,
    val optionIcon: String = "",
    val optionIds: List<String> = emptyList(),
    val optionNameColor: String = "",
) {
    fun containsOptionId(currentOptionId: String?): Boolean {
        val normalizedCurrentOptionId = currentOptionId?.trim()?.lowercase()
        // Null, empty or all-whitespace input never matches.
        if (normalizedCurrentOptionId.isNullOrEmpty()) return false
        return optionIds.any { it.trim().lowercase() == normalizedCurrentOptionId }
    }
}
