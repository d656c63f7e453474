package com.galnetra.work.sdk.aichat.remote.workspace

/** A file made ready for preview: either its bytes, or a URL to open. */
sealed class PreparedPreview {
    class Bytes(val bytes: ByteArray) : PreparedPreview()

    class Url(val url: String) : PreparedPreview()
}
