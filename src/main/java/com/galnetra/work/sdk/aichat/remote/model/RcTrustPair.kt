package com.galnetra.work.sdk.aichat.remote.model

/** A trust relation between this app and a PC, revoked by its [pairId]. */
class RcTrustPair {
    var pairId: Long = 0L
    /** The PC the trust binds. */
    var pcDeviceId: Long = 0L
}
