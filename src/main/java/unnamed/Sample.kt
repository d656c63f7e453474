package unnamed

/** A query sample of the home (recommended, category or task card): the onboarding sample. */
typealias Sample = OnboardingSample
