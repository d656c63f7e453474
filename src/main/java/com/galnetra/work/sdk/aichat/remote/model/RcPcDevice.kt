package com.galnetra.work.sdk.aichat.remote.model

/** A PC known to the account, as listed by the pairing service. */
class RcPcDevice {
    var deviceId: Long = 0L
    var deviceName: String? = null
    var deviceModel: String? = null
    var deviceType: String? = null
    var os: String? = null
    var online: Boolean = false
    var paired: Boolean = false
    var pairedAppUtdid: String? = null
    var utdid: String? = null
    var userId: String? = null
    var packageRegion: String? = null
    var pcVersion: String? = null
}
