package unnamed

/** What an onboarding plan is fetched and cached for: the app language and the config component. */
data class OnboardingScope(
    val languageName: String,
    val componentId: String,
)
