package unnamed

/**
 * The home onboarding of one agent, as the page config gives it: query categories, option
 * entries and the guide titles. Empty when it has neither categories nor options.
 */
data class AgentConfig(
    val queries: List<OnboardingCategory> = emptyList(),
    val options: List<AccioWorkOnboardingOption> = emptyList(),
    val guideTitle: String = "",
    val bindGuideTitle: String = "",
) {
    val isEmpty: Boolean get() = queries.isEmpty() && options.isEmpty()

    /** The categories the home screen offers to pick from. */
    val selectionItems: List<OnboardingCategory> get() = queries

    /** The help prompt above the queries: the binding guide title while a store must be bound. */
    fun helpText(needsBinding: Boolean): String = if (needsBinding) bindGuideTitle else guideTitle

    /** Everything the config has to show: categories, then options. */
    val items: List<Any> get() = queries + options

    companion object {
        @JvmField
        val EMPTY = AgentConfig()
    }
}
