/*
 * Holds the descriptive fields of one attachment, all optional and defaulting to null.
 */
package com.galnetra.work.sdk.aichat.model

data class Attachment(
    val type: String? = null,
    val url: String? = null,
    val name: String? = null,
    val size: Long? = null,
    val mimeType: String? = null
)
