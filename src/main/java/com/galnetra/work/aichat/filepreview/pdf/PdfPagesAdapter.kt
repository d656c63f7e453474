/*
 * Shows each PDF page as a full-width ImageView whose height comes from fitting the page's point
 * size to the current view width. Bitmaps are rendered lazily on bind, in coroutines from the
 * host's scope. They go to a byte-bounded LRU keyed by position and zoom scale. Each page's real
 * point size is remembered after its first render, and until then the first page's size is
 * assumed. A width change empties the cache and rebinds every row, a scale change only rebinds,
 * and each holder tracks its bound position and job so late results for a reused row are dropped.
 */
package com.galnetra.work.aichat.filepreview.pdf

import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.PdfRenderLimits

internal class PdfPagesAdapter(
    private val source: PdfDocumentSource,
    private val scope: CoroutineScope,
) : RecyclerView.Adapter<PdfPagesAdapter.PageViewHolder>() {

    private var viewWidth = 0
    private var scale = 1f

    /**
     * Passed to every render as the cap on bitmap height.
     */
    val maxHeight = PdfRenderLimits.maxPageHeight()
    private val cache = BitmapCache(PdfRenderLimits.cacheSizeBytes())
    /**
     * Point sizes of pages rendered at least once; other pages fall back to the first page's size.
     */
    private val layouts = HashMap<Int, PdfZoomMath.PageSize>()

    private fun cacheKey(position: Int, scale: Float): String = "$position@$scale"

    /**
     * Fits the page's known point size, or the first page's as an estimate, to viewWidth through
     * PdfZoomMath.
     */
    private fun layoutFor(position: Int): PdfZoomMath.PageSize {
        val page = layouts[position]
        return PdfZoomMath.fitPageToWidth(
            page?.width ?: source.firstPagePtWidth,
            page?.height ?: source.firstPagePtHeight,
            viewWidth,
        )
    }

    override fun getItemCount(): Int = source.pageCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val density = parent.resources.displayMetrics.density
        val img = ImageView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                bottomMargin = (8 * density).toInt()
            }
            scaleType = ImageView.ScaleType.FIT_XY
            setBackgroundColor(0xFFFFFFFF.toInt())
        }
        return PageViewHolder(img)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        // The previous job is cancelled and the new position recorded first, so a render still
        // running for the old page is caught by the position check below.
        holder.job?.cancel()
        holder.job = null
        holder.boundPosition = position

        val size = layoutFor(position)
        holder.reset()
        // Rows get their estimated height before any bitmap exists, so the list can lay out and
        // scroll without waiting for renders.
        holder.setImageHeight(size.height)

        val width = viewWidth
        // Until setWidth gives a width, rows stay blank at their estimated height and nothing
        // renders.
        if (width <= 0) return

        // Scale is captured now, so a render started at one zoom is cached under that zoom's key
        // even if scale changes meanwhile.
        val currentScale = scale
        val key = cacheKey(position, currentScale)
        val cached = cache.get(key)
        if (cached != null) {
            holder.showBitmap(cached)
            return
        }

        holder.job = scope.launch {
            val result = source.renderPage(position, width, currentScale, maxHeight)
            // The holder may have been rebound to another page while rendering; the result is then
            // dropped without caching.
            if (holder.boundPosition != position) return@launch

            if (result == null) {
                holder.showPlaceholder()
                return@launch
            }

            // With the true point size known, the row is resized if the first-page estimate was
            // off, e.g. a landscape page after a portrait first page.
            layouts[position] = PdfZoomMath.PageSize(result.pagePtWidth, result.pagePtHeight)
            val resolved = layoutFor(position)
            if (resolved.height != size.height) {
                holder.setImageHeight(resolved.height)
            }
            putBitmap(key, result.bitmap)
            holder.showBitmap(result.bitmap)
        }
    }

    override fun onViewRecycled(holder: PageViewHolder) {
        holder.job?.cancel()
        holder.job = null
        // Marks the holder unbound so any render that still completes fails the position check.
        holder.boundPosition = -1
        holder.reset()
    }

    private fun putBitmap(key: String, bitmap: Bitmap) {
        // A bitmap bigger than the whole cache is still shown but not stored, since putting it
        // would evict every entry including itself.
        if (bitmap.allocationByteCount > cache.maxSize()) return
        cache.put(key, bitmap)
    }

    /**
     * Seeds the adapter with the page rendered before attachment, under scale 1 like the starting
     * scale, so the first bind shows it without rendering again; setWidth must come first, because
     * a later width change evicts it.
     */
    fun storeRendered(
        page: Int,
        rendered: PdfDocumentSource.RenderedPage,
    ) {
        layouts[page] = PdfZoomMath.PageSize(rendered.pagePtWidth, rendered.pagePtHeight)
        putBitmap(cacheKey(page, 1f), rendered.bitmap)
    }

    /**
     * Rebinds every row at the new zoom; bitmaps for other scales stay in the LRU until evicted.
     */
    fun setScale(value: Float) {
        if (value == scale) return
        scale = value
        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * Non-positive or unchanged widths are ignored; a real change drops all cached bitmaps,
     * rendered for the old width, and rebinds every row.
     */
    fun setWidth(value: Int) {
        if (value <= 0 || value == viewWidth) return
        viewWidth = value
        cache.evictAll()
        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * Evicts bitmaps only; layouts stay, and the host closes the source itself.
     */
    fun clear() {
        cache.evictAll()
    }

    /**
     * One page row plus the render job and position it is bound to, both written by the adapter on
     * bind and recycle.
     */
    class PageViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView) {
        var job: Job? = null
        var boundPosition = RecyclerView.NO_POSITION

        fun setImageHeight(height: Int) {
            // Does nothing without layout params; an unchanged height skips reassigning, which
            // would request a new layout.
            val lp = imageView.layoutParams ?: return
            if (lp.height == height) return
            lp.height = height
            imageView.layoutParams = lp
        }

        fun reset() {
            imageView.setImageDrawable(null)
            imageView.setBackgroundColor(0xFFFFFFFF.toInt())
        }

        fun showBitmap(bitmap: Bitmap) {
            imageView.setImageBitmap(bitmap)
        }

        /**
         * A failed render leaves the row at its height with a grey background and no image.
         */
        fun showPlaceholder() {
            imageView.setImageDrawable(null)
            imageView.setBackgroundColor(0xFFF4F4F5.toInt())
        }
    }
}
