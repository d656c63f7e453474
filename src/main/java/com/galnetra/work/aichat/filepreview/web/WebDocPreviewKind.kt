package com.galnetra.work.aichat.filepreview.web

/**
 * The Office documents the web viewer previews: [slug] names the kind to the viewer page and in
 * the renderer name, [raw] is the file extension, [maxPreviewBytes] the largest file it opens
 * (the package guard's compressed-size limit).
 */
enum class WebDocPreviewKind(val raw: String, val slug: String) {
    DOCX("docx", "docx"),
    XLSX("xlsx", "xlsx"),
    PPTX("pptx", "pptx");

    val maxPreviewBytes: Long get() = OoxmlPackageGuard.DEFAULT_LIMITS.maxCompressedBytes

    companion object {
        /** The kind of [fileName] by its extension (case ignored); null for anything else. */
        fun fromFileName(fileName: String?): WebDocPreviewKind? {
            val ext = fileName?.substringAfterLast('.', "")?.lowercase() ?: return null
            return values().firstOrNull { it.raw == ext }
        }
    }
}
