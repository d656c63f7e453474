package com.galnetra.work.mobilebind

/**
 * Settings-screen result of a bind, chosen by MobileBindPresentationPolicy.toSettingsOutcome.
 */
internal enum class MobileBindSettingsOutcome {
    BOUND,
    MOBILE_OCCUPIED,
    UNCONFIRMED,
}
