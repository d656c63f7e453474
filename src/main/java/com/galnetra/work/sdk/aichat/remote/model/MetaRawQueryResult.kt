package com.galnetra.work.sdk.aichat.remote.model

/** A meta query whose items are kept as the raw JSON text of the inner "data". */
data class MetaRawQueryResult(
    val version: Long,
    val dataJson: String?,
    val hasUpdate: Boolean,
) {
    /** The raw items JSON, as the feature loaders read it. */
    val dataRaw: String? get() = dataJson
}
