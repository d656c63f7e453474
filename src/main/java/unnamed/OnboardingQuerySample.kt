package unnamed

/** A recommended query row's sample: the onboarding sample. */
typealias OnboardingQuerySample = OnboardingSample
