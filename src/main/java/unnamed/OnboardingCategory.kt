package unnamed

/** One category of sample queries on the work home screen, as the onboarding config gives it. */
data class OnboardingCategory(
    val categoryName: String,
    val category: String = "",
    val samples: List<OnboardingSample> = emptyList(),
    val categoryIcon: String = "",
    val showAllQueries: Boolean = false,
    /** Shown after the category name in the compose bar while the category is picked. */
    val hint: String = "",
)
