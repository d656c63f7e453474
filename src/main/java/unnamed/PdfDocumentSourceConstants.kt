/*
 * Holds one string tag constant for the PDF document source.
 */
package unnamed

internal object PdfDocumentSourceConstants {
    const val PDF_DOCUMENT_SOURCE = "AccioWork-PdfDocumentSource"
}
