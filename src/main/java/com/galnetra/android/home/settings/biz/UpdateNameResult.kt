/*
 * Carries a name update's outcome: a success flag with response code and message.
 */
package com.galnetra.android.home.settings.biz

import androidx.annotation.Keep

@Keep
data class UpdateNameResult(
    val success: Boolean,
    val responseCode: String,
    val responseMsg: String
)
