/*
 * Holds a host identifier string and a 30-second timeout for web document preview.
 */
package unnamed

object WebDocPreviewConfig {
    const val WEB_DOC_PREVIEW_HOST = "AccioWork-WebDocPreviewHost"
    const val TIMEOUT_MS = 30_000L // 30s
}
