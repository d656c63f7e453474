/*
 * Holds upload signature fields with non-null defaults; @Keep stops shrinking tools from removing
 * or renaming the class.
 */
package com.galnetra.work.sdk.aichat.remote.model

import androidx.annotation.Keep

@Keep
class VpsUploadSignature {
    var expire: Long = 0
    var policy: String = ""
    var signature: String = ""
    var ossAccessKeyId: String = ""
    var host: String = ""
    var dir: String = ""
}
