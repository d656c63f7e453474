/*
 * Decides whether a zip file is an acceptable DOCX, XLSX or PPTX package for preview, and returns
 * Allowed or Rejected with a reason string. inspectFile screens the file size, opens the ZipFile
 * and hands it to inspectEntries. inspectEntries walks every entry once, checking its name, its
 * declared size against the bytes really decompressed, running totals, compression ratios and PPTX
 * media budgets. After the walk it requires the content-types part and the main part, and for DOCX
 * it scans the main document for altChunk. checkCancellation runs between entries and between read
 * chunks, so a caller can abort by throwing.
 */
package com.galnetra.work.aichat.filepreview.web

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

internal object OoxmlPackageGuard {
    /**
     * Every Rejected reason is one of the ERROR_ constants at the bottom of the object.
     */
    sealed interface Result {
        data object Allowed : Result
        data class Rejected(val reason: String) : Result
    }

    /**
     * Sizes are in bytes, and the ratios are expanded size divided by compressed size.
     * ratioCheckMinCompressedBytes sets a floor on that divisor, so tiny entries are not rejected
     * on ratio alone.
     */
    data class Limits(
        val maxCompressedBytes: Long = 20L * 1024L * 1024L,
        val maxEntries: Int = 4096,
        val maxEntryExpandedBytes: Long = 32L * 1024L * 1024L,
        val maxTotalExpandedBytes: Long = 128L * 1024L * 1024L,
        val maxEntryCompressionRatio: Long = 200L,
        val maxTotalCompressionRatio: Long = 100L,
        val ratioCheckMinCompressedBytes: Long = 1024L,
        val maxPptxMediaEntries: Int = 512,
        val maxPptxMediaExpandedBytes: Long = 48L * 1024L * 1024L,
    )

    fun inspectFile(
        file: File,
        kind: WebDocPreviewKind,
        limits: Limits = DEFAULT_LIMITS,
        checkCancellation: () -> Unit = {},
    ): Result {
        // The size test is on the zip file itself (20 MiB by default); non-regular files and empty
        // files also fail before any zip parsing.
        if (!file.isFile || file.length() <= 0L || file.length() > limits.maxCompressedBytes) {
            return Result.Rejected(ERROR_INVALID_PACKAGE)
        }

        return try {
            ZipFile(file).use { zip ->
                inspectEntries(zip, kind, limits, checkCancellation)
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown to the caller. Any other failure is reported as an invalid
            // package, whether it is a corrupt zip, an XML parse error or the DOCTYPE IOException
            // from containsAltChunk.
            throw cancellation
        } catch (exception: Exception) {
            Result.Rejected(ERROR_INVALID_PACKAGE)
        }
    }

    fun inspectEntries(
        zip: ZipFile,
        kind: WebDocPreviewKind,
        limits: Limits,
        checkCancellation: () -> Unit,
    ): Result {
        // Collects every entry name seen so far, so a duplicate name is caught when add returns
        // false.
        val names = HashSet<String>()
        var entryCount = 0
        var totalCompressedBytes = 0L
        var totalExpandedBytes = 0L
        var mediaEntryCount = 0
        var mediaExpandedBytes = 0L
        var hasContentTypes = false
        var hasMainPart = false
        var mainDocument: ZipEntry? = null
        val entries = zip.entries()
        while (entries.hasMoreElements()) {
            checkCancellation()
            val entry = entries.nextElement()
            entryCount += 1
            // The count is incremented first, so with default limits the 4097th entry triggers the
            // rejection.
            if (entryCount > limits.maxEntries) return Result.Rejected(ERROR_ENTRY_LIMIT)
            if (!names.add(entry.name) || !isSafeEntryName(entry.name)) {
                return Result.Rejected(ERROR_INVALID_PACKAGE)
            }
            // Directory entries are still counted and name-checked here, before the skip below.
            if (entry.name == "[Content_Types].xml") hasContentTypes = true
            if (entry.name == mainPartName(kind)) hasMainPart = true
            if (kind == WebDocPreviewKind.DOCX && entry.name == "word/document.xml") mainDocument = entry
            if (entry.isDirectory) continue

            val compressedSize = entry.compressedSize
            val declaredExpandedSize = entry.size
            // ZipEntry reports -1 when a size is unknown, and such entries are refused because the
            // declared size is needed for the comparison below.
            if (compressedSize < 0L || declaredExpandedSize < 0L) {
                return Result.Rejected(ERROR_INVALID_PACKAGE)
            }
            // Cheap early refusal that uses the header value before any decompression.
            if (declaredExpandedSize > limits.maxEntryExpandedBytes) {
                return Result.Rejected(ERROR_ENTRY_EXPANDED_SIZE)
            }
            // Decompresses the entry and counts its bytes. A null result means the count passed
            // the per-entry cap, so a false header cannot force an unbounded read.
            val actualExpandedSize = readExpandedSize(zip, entry, limits, checkCancellation)
                ?: return Result.Rejected(ERROR_ENTRY_EXPANDED_SIZE)
            // A header that disagrees with the real content marks the package as malformed.
            if (actualExpandedSize != declaredExpandedSize) {
                return Result.Rejected(ERROR_INVALID_PACKAGE)
            }
            // An overflow of the running total and a total above the cap both give the total-size
            // error.
            totalExpandedBytes = addOrNull(totalExpandedBytes, actualExpandedSize)
                ?.takeIf { it <= limits.maxTotalExpandedBytes }
                ?: return Result.Rejected(ERROR_TOTAL_EXPANDED_SIZE)
            // The compressed total is used only by the whole-package ratio check after the loop.
            totalCompressedBytes = addOrNull(totalCompressedBytes, compressedSize)
                ?: return Result.Rejected(ERROR_INVALID_PACKAGE)
            // Example: a 500-byte compressed entry uses a divisor of max(500, 1024) = 1024, so it
            // may expand to at most 204800 bytes.
            if (exceedsCompressionRatio(actualExpandedSize, compressedSize, limits)) {
                return Result.Rejected(ERROR_COMPRESSION_RATIO)
            }

            if (kind == WebDocPreviewKind.PPTX && entry.name.startsWith("ppt/media/")) {
                mediaEntryCount += 1
                // The count was already incremented, so with defaults the 513th media entry fails
                // the takeIf check.
                mediaExpandedBytes = addOrNull(mediaExpandedBytes, actualExpandedSize)
                    ?.takeIf { mediaEntryCount <= limits.maxPptxMediaEntries && it <= limits.maxPptxMediaExpandedBytes }
                    ?: return Result.Rejected(ERROR_PPTX_MEDIA)
            }
        }

        // Required parts are confirmed only after all entries have been seen, because entry order
        // is arbitrary.
        if (!hasContentTypes || !hasMainPart) return Result.Rejected(ERROR_INVALID_PACKAGE)
        // Example: 500 compressed bytes in total give a divisor of 1024, so at most 102400
        // expanded bytes are allowed.
        val denominator = maxOf(totalCompressedBytes, limits.ratioCheckMinCompressedBytes)
        if (totalExpandedBytes > denominator * limits.maxTotalCompressionRatio) {
            return Result.Rejected(ERROR_COMPRESSION_RATIO)
        }
        // altChunk parsing runs last, so it only reads a document that has already passed the size
        // checks.
        if (mainDocument != null && containsAltChunk(zip, mainDocument)) {
            return Result.Rejected(ERROR_ALTCHUNK_UNSUPPORTED)
        }
        return Result.Allowed
    }

    fun readExpandedSize(
        zip: ZipFile,
        entry: ZipEntry,
        limits: Limits,
        checkCancellation: () -> Unit,
    ): Long? {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        zip.getInputStream(entry).use { input ->
            while (true) {
                checkCancellation()
                val read = input.read(buffer)
                // A negative read means end of stream, and total is then the exact expanded size.
                if (read < 0) return total
                total += read.toLong()
                if (total > limits.maxEntryExpandedBytes) return null
            }
        }
    }

    fun exceedsCompressionRatio(expanded: Long, compressed: Long, limits: Limits): Boolean {
        // An empty entry never exceeds the ratio, whatever its compressed size.
        if (expanded == 0L) return false
        // Any content from zero or negative compressed bytes counts as exceeding.
        if (compressed <= 0L) return true
        val denominator = maxOf(compressed, limits.ratioCheckMinCompressedBytes)
        return expanded > denominator * limits.maxEntryCompressionRatio
    }

    fun isSafeEntryName(name: String): Boolean {
        // Examples: "word/../x" fails on "..", "a//b" fails on the empty segment, and one trailing
        // slash is allowed for directories.
        if (name.isEmpty() || name.startsWith('/') || name.contains('\\')) return false
        return name.removeSuffix("/").split('/').all { segment ->
            segment.isNotEmpty() && segment != "." && segment != ".."
        }
    }

    fun mainPartName(kind: WebDocPreviewKind): String = when (kind) {
        WebDocPreviewKind.DOCX -> "word/document.xml"
        WebDocPreviewKind.XLSX -> "xl/workbook.xml"
        WebDocPreviewKind.PPTX -> "ppt/presentation.xml"
    }

    /**
     * Returns null when right is negative or when the sum would overflow Long.
     */
    fun addOrNull(left: Long, right: Long): Long? = if (right >= 0L && left <= Long.MAX_VALUE - right) {
        left + right
    } else {
        null
    }

    /**
     * Streams the document through a namespace-aware pull parser and returns true at the first
     * altChunk start tag in either WordprocessingML namespace.
     */
    fun containsAltChunk(zip: ZipFile, document: ZipEntry): Boolean {
        val parser = XmlPullParserFactory.newInstance()
            .newPullParser()
            .apply {
                setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            }
        zip.getInputStream(document).use { input ->
            parser.setInput(input, Charsets.UTF_8.name())
            // nextToken is used because, unlike next, it reports DOCDECL events, which lets the
            // check below see them.
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                // Any DOCTYPE is rejected.
                if (parser.eventType == XmlPullParser.DOCDECL) {
                    throw IOException("DOCTYPE is not allowed")
                }
                if (parser.eventType == XmlPullParser.START_TAG &&
                    parser.name == "altChunk" &&
                    parser.namespace in WORDPROCESSING_NAMESPACES
                ) {
                    return true
                }
                parser.nextToken()
            }
        }
        return false
    }

    const val ERROR_ENTRY_LIMIT = "ooxml entry limit"
    const val ERROR_ENTRY_EXPANDED_SIZE = "ooxml entry expanded size limit"
    const val ERROR_TOTAL_EXPANDED_SIZE = "ooxml total expanded size limit"
    const val ERROR_COMPRESSION_RATIO = "ooxml compression ratio limit"
    const val ERROR_PPTX_MEDIA = "pptx media limit"
    const val ERROR_INVALID_PACKAGE = "ooxml invalid package"
    const val ERROR_ALTCHUNK_UNSUPPORTED = "docx altChunk unsupported"
    /**
     * These are the Transitional and Strict namespace URIs for WordprocessingML.
     */
    val WORDPROCESSING_NAMESPACES = setOf(
        "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
        "http://purl.oclc.org/ooxml/wordprocessingml/main",
    )
    val DEFAULT_LIMITS = Limits()
}
