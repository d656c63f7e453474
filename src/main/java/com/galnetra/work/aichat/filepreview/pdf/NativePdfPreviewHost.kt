/*
 * Builds a zoomable, vertically scrolling PDF preview view and runs its loading on a main-thread
 * coroutine scope. Creating a Host starts load. load opens the document, waits for the list's
 * first real width and renders page 0 at scale 1. Only then does it attach PdfPagesAdapter and
 * report the page count through Listener. After that, zoom and viewport-width changes from
 * PdfZoomContainer are passed on to the adapter. The host owns the opened source and adapter until
 * release, which cancels any pending load before closing them; on failure the spinner is hidden
 * and a reason is reported instead.
 */
package com.galnetra.work.aichat.filepreview.pdf

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

object NativePdfPreviewHost {

    const val maxBytes = 50 * 1024 * 1024L
    /**
     * Reported through onFailed when page 0 renders to null.
     */
    const val renderFailedMessage = "pdf first page render failed"

    /**
     * Callbacks from load, delivered on the main thread; at most one of them fires per host.
     */
    interface Listener {
        fun onRendered(
            pages: Int,
            sheets: Int,
        )

        fun onFailed(
            reason: String,
        )
    }

    /**
     * Owns one preview: its views, its coroutine scope and, once loading succeeds, the open source
     * and adapter; callers show container and must call release when done.
     */
    class Host internal constructor(
        context: Context,
        file: File,
        listener: Listener,
    ) {

        /**
         * Set only after the document opened and the host was still active; closed and reset by
         * clearContent.
         */
        internal var source: PdfDocumentSource? = null
        /**
         * Assigned only once page 0 has rendered.
         */
        internal var adapter: PdfPagesAdapter? = null

        /**
         * Main.immediate makes load and the adapter's render coroutines resume on the UI thread,
         * so views can be touched after each suspension; release cancels them all through this
         * scope.
         */
        private val scope = CoroutineScope(Job() + Dispatchers.Main.immediate)

        private val recyclerView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            setBackgroundColor(0xFFF4F4F5.toInt())
            itemAnimator = null
        }

        private val progressBar = ProgressBar(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.CENTER
            }
        }

        private val zoomContainer = PdfZoomContainer(context).apply {
            setBackgroundColor(0xFFF4F4F5.toInt())
            addView(recyclerView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            addView(progressBar)
            attach(recyclerView)
        }

        val container: View get() = zoomContainer

        init {
            // Loading starts as soon as the host is constructed.
            scope.launch { load(file, listener) }
        }

        /**
         * Cancelling first stops load before it can store a new source; clearContent then closes
         * whatever source was already stored, while a source opened but not yet stored is closed
         * by load's own check.
         */
        fun release() {
            scope.cancel()
            clearContent()
        }

        private suspend fun load(
            file: File,
            listener: Listener,
        ) {
            val outcome = PdfDocumentSource.open(file)
            if (outcome is PdfDocumentSource.OpenResult.Failure) {
                progressBar.visibility = View.GONE
                listener.onFailed(outcome.reason)
                return
            }

            val openedSource = (outcome as PdfDocumentSource.OpenResult.Success).source
            // Close the freshly opened document if the host was released in the meantime.
            try {
                currentCoroutineContext().ensureActive()
            } catch (cancellation: Throwable) {
                openedSource.close()
                throw cancellation
            }
            // From here on, clearContent is what closes the source.
            source = openedSource

            val pdfAdapter = PdfPagesAdapter(openedSource, scope)
            // Pages are rendered to the list's real width, so this may suspend until the first
            // layout.
            val viewWidth = awaitWidth(recyclerView)
            pdfAdapter.setWidth(viewWidth)

            // Page 0 is rendered before the adapter is attached, so a document whose first page
            // cannot be rendered is reported as failed before any list is shown.
            val first = openedSource.renderPage(0, viewWidth, 1f, pdfAdapter.maxHeight)
            if (first == null) {
                progressBar.visibility = View.GONE
                // adapter is still null at this point, so this only detaches the list and closes
                // the stored source.
                clearContent()
                listener.onFailed(renderFailedMessage)
                return
            }

            pdfAdapter.storeRendered(0, first)
            adapter = pdfAdapter
            recyclerView.adapter = pdfAdapter

            // Callbacks are wired only after the first page succeeds; zoom or resize events before
            // this are not forwarded.
            zoomContainer.onRenderScaleChanged = { pdfAdapter.setScale(it) }
            zoomContainer.onViewportWidthChanged = { pdfAdapter.setWidth(it) }

            progressBar.visibility = View.GONE
            // This host always reports sheets as 0.
            listener.onRendered(openedSource.pageCount, 0)
        }

        /**
         * Returns the width at once if the view is already laid out, otherwise suspends until a
         * layout change gives a positive width; the listener removes itself on success, and
         * cancellation removes it too.
         */
        private suspend fun awaitWidth(view: View): Int {
            if (view.width > 0) return view.width
            return suspendCancellableCoroutine { continuation ->
                val listener = object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        // Passes that still give zero width are ignored and the listener stays
                        // registered for the next one.
                        if (v.width <= 0) return
                        v.removeOnLayoutChangeListener(this)
                        continuation.resume(v.width)
                    }
                }
                view.addOnLayoutChangeListener(listener)
                continuation.invokeOnCancellation { view.removeOnLayoutChangeListener(listener) }
            }
        }

        /**
         * The list is detached from the adapter before its cache is evicted and the source closed;
         * both fields end null, so a second call does nothing beyond detaching again.
         */
        private fun clearContent() {
            recyclerView.adapter = null
            adapter?.clear()
            adapter = null
            source?.close()
            source = null
        }
    }

    /**
     * Builds a Host from outside this module, where its internal constructor is not visible.
     */
    fun createHost(
        context: Context,
        file: File,
        listener: Listener,
    ): Host = Host(context, file, listener)
}
