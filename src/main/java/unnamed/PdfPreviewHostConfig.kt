/*
 * Holds two compile-time constants: a preview host name and an integer code.
 */
package unnamed

object PdfPreviewHostConfig {
    const val PREVIEW_HOST_NAME = "AccioWork-NativePdfPreviewHost"
    const val PREVIEW_CODE = -723723
}
