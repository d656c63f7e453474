/*
 * Pairs a new display name with the original so an unchanged edit is detectable.
 */
package com.galnetra.android.home.settings.biz

import androidx.annotation.Keep

@Keep
data class NameUpdateRequest(
    val displayName: String,
    val originalDisplayName: String
) {
    fun isUnchanged(): Boolean {
        return displayName == originalDisplayName
    }
}
