package com.galnetra.work.mobilebind

/**
 * Icon for the bind toast; WARNING marks the security-mobile fallback.
 */
internal enum class MobileBindToastIcon {
    SUCCESS,
    WARNING,
}
