/*
 * Builds small zip packages in a temporary folder and passes them to
 * OoxmlPackageGuard.inspectFile. Each case expects Allowed or a Rejected result with a specific
 * error constant. The docx cases cover three packages: one with its main document part, one whose
 * body holds an altChunk, and one missing the main part. The pptx case lowers the media-entry
 * limit to two and adds three media files.
 */
package com.galnetra.work.aichat.filepreview.web

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Office preview opens only sound packages: main part present, no altChunk, media within limits. */
@RunWith(RobolectricTestRunner::class)
class OoxmlPackageGuardTest {

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Writes each name/body pair as one zip entry, in the order given, into a new file in the
     * rule's folder. The rule deletes the folder after the test.
     */
    private fun zip(name: String, vararg entries: Pair<String, String>): File {
        val f = tmp.newFile(name)
        ZipOutputStream(f.outputStream()).use { out ->
            entries.forEach { (n, body) -> out.putNextEntry(ZipEntry(n)); out.write(body.toByteArray()); out.closeEntry() }
        }
        return f
    }

    private val w = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"

    @Test
    fun docxRules() {
        val ok = zip("a.docx", "[Content_Types].xml" to "<Types/>", "word/document.xml" to "<w:document xmlns:w=\"$w\"><w:body/></w:document>")
        // fromFileName is given an upper-case extension and still returns a kind, which the !!
        // relies on.
        assertEquals(OoxmlPackageGuard.Result.Allowed, OoxmlPackageGuard.inspectFile(ok, WebDocPreviewKind.fromFileName("Report.DOCX")!!))

        val alt = zip("b.docx", "[Content_Types].xml" to "<Types/>", "word/document.xml" to "<w:document xmlns:w=\"$w\"><w:body><w:altChunk/></w:body></w:document>")
        assertEquals(OoxmlPackageGuard.Result.Rejected(OoxmlPackageGuard.ERROR_ALTCHUNK_UNSUPPORTED), OoxmlPackageGuard.inspectFile(alt, WebDocPreviewKind.DOCX))

        val noMain = zip("c.docx", "[Content_Types].xml" to "<Types/>")
        assertEquals(OoxmlPackageGuard.Result.Rejected(OoxmlPackageGuard.ERROR_INVALID_PACKAGE), OoxmlPackageGuard.inspectFile(noMain, WebDocPreviewKind.DOCX))
    }

    @Test
    fun pptxMediaLimit() {
        val pptx = zip("d.pptx", "[Content_Types].xml" to "<Types/>", "ppt/presentation.xml" to "<p/>",
            "ppt/media/1.png" to "x", "ppt/media/2.png" to "y", "ppt/media/3.png" to "z")
        // Three media entries against a limit of two is one over, so the package is rejected with
        // the media error.
        val limits = OoxmlPackageGuard.Limits(maxPptxMediaEntries = 2)
        assertEquals(OoxmlPackageGuard.Result.Rejected(OoxmlPackageGuard.ERROR_PPTX_MEDIA), OoxmlPackageGuard.inspectFile(pptx, WebDocPreviewKind.PPTX, limits))
    }
}
