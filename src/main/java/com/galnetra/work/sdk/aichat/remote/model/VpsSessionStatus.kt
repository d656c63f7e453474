/*
 * Mutable session status, kept from shrinking by @Keep; fields start false, zero or empty.
 */
package com.galnetra.work.sdk.aichat.remote.model

import androidx.annotation.Keep

@Keep
class VpsSessionStatus {
    var sandboxOnline = false
    var vpsDeviceId = 0L
    var sessionId = ""
    var sandboxStatus = ""
    var packageRegion = ""
}
