package com.galnetra.work.sdk.aichat.remote.model

import androidx.annotation.Keep

/** The meta store version after a delete. */
@Keep
class MetaVersionResult {
    var version: Long = 0L
}
