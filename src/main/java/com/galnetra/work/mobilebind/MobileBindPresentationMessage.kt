/*
 * Text shown to the user, either a literal server string or a string resource id.
 */
package com.galnetra.work.mobilebind

import androidx.annotation.StringRes

internal sealed interface MobileBindPresentationMessage {
    data class Raw(val value: String) : MobileBindPresentationMessage

    data class Resource(
        @StringRes val resId: Int,
    ) : MobileBindPresentationMessage
}
