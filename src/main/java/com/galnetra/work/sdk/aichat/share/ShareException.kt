package com.galnetra.work.sdk.aichat.share

/** A share request the gateway refused or answered without a link; [code] says which. */
class ShareException(val code: String, message: String) : Exception(message)
