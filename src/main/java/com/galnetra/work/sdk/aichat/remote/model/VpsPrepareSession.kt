/*
 * Mutable holder of a VPS prepare session's ids, sandbox status, connection details and expiry;
 * only imageId starts null.
 */
package com.galnetra.work.sdk.aichat.remote.model

import androidx.annotation.Keep

@Keep
class VpsPrepareSession {
    var prepareId: String = ""
    var vpsDeviceId: Long = 0
    var imageId: String? = null
    var vpsVersion: String = ""
    var packageRegion: String = ""
    var sandboxStatus: String = ""
    var sessionId: String = ""
    var wsUrl: String = ""
    var connectionToken: String = ""
    var expiresIn: Long = 0
}
