package com.galnetra.work.aichat.filepreview.pdf

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Owns a PDF's `ParcelFileDescriptor` + `PdfRenderer`, plus the single-thread dispatcher
 * that serializes every renderer call. `PdfRenderer` permits only one open `Page` at a time
 * and is not thread-safe, so every open/render/close for a given document runs through the
 * same dispatcher.
 */
internal class PdfDocumentSource private constructor(
    private val dispatcher: ExecutorCoroutineDispatcher,
    private val pfd: ParcelFileDescriptor,
    private val renderer: PdfRenderer,
    val pageCount: Int,
    /** Page 1's intrinsic size in PDF points. */
    val firstPagePtWidth: Int,
    val firstPagePtHeight: Int,
) {
    /** One-shot guard so an overlapping [close] can never double-close. */
    private val closed = AtomicBoolean(false)

    /**
     * Renders one page on the document's dispatcher. Returns null once closed, when the bitmap
     * can't be allocated, or when rendering fails.
     */
    suspend fun renderPage(
        pageIndex: Int,
        viewportWidth: Int,
        renderScale: Float,
        maxPixels: Int,
    ): RenderedPage? {
        // Skips the dispatch entirely once close has started, because no render should begin after
        // that point.
        if (closed.get()) return null
        var pendingResult: RenderedPage? = null
        try {
            val result = withContext(dispatcher) {
                // Checked again on the render thread, since close may have flipped the flag while
                // this task was queued.
                if (closed.get()) return@withContext null
                var page: PdfRenderer.Page? = null
                var bitmap: Bitmap? = null
                try {
                    page = renderer.openPage(pageIndex)
                    val ptWidth = page.width
                    val ptHeight = page.height
                    val oneX = PdfZoomMath.fitPageToWidth(ptWidth, ptHeight, viewportWidth)
                    val bitmapSize = PdfZoomMath.computeBitmapSize(
                        layoutWidth = oneX.width,
                        layoutHeight = oneX.height,
                        renderScale = renderScale,
                        maxPixels = maxPixels,
                    )
                    val created = createBitmap(bitmapSize) ?: return@withContext null
                    bitmap = created
                    page.render(created, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    RenderedPage(created, ptWidth, ptHeight).also {
                        pendingResult = it
                        // Ownership of the bitmap passes to the result, so the catch blocks below
                        // must not recycle it. pendingResult keeps it reachable for the outer
                        // catch.
                        bitmap = null
                    }
                } catch (e: Exception) {
                    bitmap?.recycle()
                    null
                } catch (e: Throwable) {
                    bitmap?.recycle()
                    throw e
                } finally {
                    // The page is always closed, because the renderer allows only one open page
                    // and the next openPage would fail otherwise.
                    try {
                        page?.close()
                    } catch (_: IllegalStateException) {
                    }
                }
            }
            return result
        } catch (e: Throwable) {
            // withContext can throw after the page was rendered; don't leak its bitmap.
            pendingResult?.bitmap?.recycle()
            throw e
        }
    }

    /**
     * Closes this document's renderer and file descriptor on its own dispatcher, then
     * releases that dispatcher.
     */
    fun close() {
        // Only the first caller proceeds, so the resources are released exactly once.
        if (!closed.compareAndSet(false, true)) return
        // closeResources is queued behind any renders already submitted, so the renderer closes on
        // its own thread after they finish. Closing the dispatcher then shuts its executor down,
        // which lets that queued work still run.
        dispatcher.executor.execute { closeResources() }
        dispatcher.close()
    }

    private fun closeResources() {
        try {
            // The renderer is closed before the descriptor it reads from.
            renderer.close()
        } catch (_: Exception) {
        }
        try {
            pfd.close()
        } catch (_: IOException) {
        }
    }

    /** Allocates a white ARGB_8888 bitmap of the given size, or null when memory runs out. */
    @SuppressLint("UseKtx")
    private fun createBitmap(size: PdfZoomMath.PageSize): Bitmap? =
        try {
            // The bitmap is filled with white first, so page areas the renderer leaves transparent
            // show as white.
            Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).apply {
                eraseColor(Color.WHITE)
            }
        } catch (e: OutOfMemoryError) {
            null
        }

    companion object {
        private fun newThread(r: Runnable): Thread =
            Thread(r, "pdf-preview-render")

        sealed interface OpenAttempt {
            data class Success(
                val pageCount: Int,
                val firstPagePtWidth: Int,
                val firstPagePtHeight: Int,
            ) : OpenAttempt

            data class Failure(val reason: String) : OpenAttempt
        }

        const val ERROR_PASSWORD_PROTECTED = "pdf password protected"
        const val ERROR_MALFORMED_OR_UNREADABLE = "pdf malformed or unreadable"
        const val ERROR_OPEN_FAILED = "pdf open failed"
        const val ERROR_NO_PAGES = "pdf has no pages"

        /**
         * Opens the file on a new private single-thread dispatcher, counts its pages and
         * measures the first page. Renderer errors are mapped to the ERROR_* reasons; on any
         * failure everything acquired here is closed, dispatcher included.
         */
        suspend fun open(file: File): OpenResult {
            // Each document gets its own thread, so renderer calls for different files never share
            // it.
            val thread = Executors.newSingleThreadExecutor { r -> newThread(r) }
            val dispatcher = thread.asCoroutineDispatcher()
            var pfd: ParcelFileDescriptor? = null
            var renderer: PdfRenderer? = null
            val attempt = try {
                withContext(dispatcher) {
                    try {
                        pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                        renderer = PdfRenderer(pfd!!)
                        val count = renderer!!.pageCount
                        // An empty document is reported as a failure, and its resources are closed
                        // below.
                        if (count <= 0) {
                            OpenAttempt.Failure(ERROR_NO_PAGES)
                        } else {
                            // Page 0 is opened only to measure it, then closed so the source
                            // starts with no page open.
                            val first = renderer!!.openPage(0)
                            try {
                                OpenAttempt.Success(count, first.width, first.height)
                            } finally {
                                try {
                                    first.close()
                                } catch (_: IllegalStateException) {
                                }
                            }
                        }
                    } catch (e: SecurityException) {
                        OpenAttempt.Failure(ERROR_PASSWORD_PROTECTED)
                    } catch (e: IOException) {
                        OpenAttempt.Failure(ERROR_MALFORMED_OR_UNREADABLE)
                    } catch (e: RuntimeException) {
                        OpenAttempt.Failure(ERROR_OPEN_FAILED)
                    }
                }
            } catch (e: Throwable) {
                // withContext threw (e.g. cancellation): close whatever was acquired, then rethrow.
                closeQuietly(renderer, pfd)
                dispatcher.close()
                throw e
            }
            return when (attempt) {
                is OpenAttempt.Failure -> {
                    closeQuietly(renderer, pfd)
                    dispatcher.close()
                    OpenResult.Failure(attempt.reason)
                }
                is OpenAttempt.Success -> try {
                    // A Success attempt is only produced after both pfd and renderer were
                    // assigned, so these checks hold unless something else fails.
                    OpenResult.Success(
                        PdfDocumentSource(
                            dispatcher = dispatcher,
                            pfd = requireNotNull(pfd),
                            renderer = requireNotNull(renderer),
                            pageCount = attempt.pageCount,
                            firstPagePtWidth = attempt.firstPagePtWidth,
                            firstPagePtHeight = attempt.firstPagePtHeight,
                        ),
                    )
                } catch (e: Throwable) {
                    closeQuietly(renderer, pfd)
                    dispatcher.close()
                    throw e
                }
            }
        }

        /** Closes a partially-opened renderer + descriptor, failure-safe (never rethrows). */
        private fun closeQuietly(renderer: PdfRenderer?, descriptor: ParcelFileDescriptor?) {
            try {
                renderer?.close()
            } catch (_: Exception) {
            }
            try {
                descriptor?.close()
            } catch (_: IOException) {
            }
        }
    }

    sealed interface OpenResult {
        data class Success(val source: PdfDocumentSource) : OpenResult
        data class Failure(val reason: String) : OpenResult
    }

    /**
     * The caller owns the bitmap and is responsible for recycling it.
     */
    class RenderedPage(
        val bitmap: Bitmap,
        val pagePtWidth: Int,
        val pagePtHeight: Int,
    )
}
