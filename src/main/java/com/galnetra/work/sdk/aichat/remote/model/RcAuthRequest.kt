package com.galnetra.work.sdk.aichat.remote.model

/** A pending authorization request shown on the PC with its verification code. */
class RcAuthRequest {
    var authRequestId: String = ""
    var verifyCode: String = ""
}
