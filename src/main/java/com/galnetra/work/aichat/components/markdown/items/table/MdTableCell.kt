/*
 * Holds a single child for one table cell: a markdown text view or a rounded image view, chosen by
 * the bound content. The child is replaced only when the content kind changes, and it is reused
 * when the kind stays the same. Measurement gives images a fixed square size and limits text to
 * maxCellWidth minus padding, then adds padding around the child. The link listener is kept on the
 * cell, so a text view created later still gets it. recycle clears content but keeps the child for
 * reuse.
 */
package com.galnetra.work.aichat.components.markdown.items.table

import android.content.Context
import android.text.Spanned
import android.util.TypedValue
import android.view.View.MeasureSpec.AT_MOST
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.android.markdown.span.LinkSpan
import com.galnetra.work.aichat.components.markdown.items.image.MarkdownImageLoader
import com.galnetra.work.aichat.components.markdown.items.text.MarkdownTextView
import com.galnetra.work.aichat.model.ItemContext
import com.galnetra.work.aichat.view.AigcLabelImageView
import unnamed.AigcLabelImagePresenter
import unnamed.AppUtils

class MdTableCell(context: Context) : ViewGroup(context) {

    companion object {
        /**
         * 8dp on every side. It is applied in init and added around the child in onMeasure.
         */
        private val CELL_PADDING = AppUtils.dpToPx(8).toInt()

        private val DEFAULT_MAX_CELL_WIDTH = AppUtils.dpToPx(220).toInt()
        /**
         * Returns the same 220dp value that maxCellWidth starts with.
         */
        fun getDefaultMaxCellWidth(): Int {
            return DEFAULT_MAX_CELL_WIDTH
        }

        /**
         * Image children are measured at exactly this size in both directions, regardless of
         * maxCellWidth.
         */
        private val IMAGE_SIZE = AigcLabelImagePresenter.DEFAULT_SIZE_PX
        private val IMAGE_CORNER_RADIUS = AppUtils.dpToPx(4)
    }

    init {
        setPadding(CELL_PADDING, CELL_PADDING, CELL_PADDING, CELL_PADDING)
    }

    /**
     * Tracks which child exists. It stays NONE until the first bind, so the first bind of either
     * kind creates a child.
     */
    enum class CellType {
        NONE,
        TEXT,
        IMAGE,
    }

    /**
     * Stored as well as forwarded, because bindText hands it to each text view it creates.
     */
    var onLinkClickListener: LinkSpan.OnLinkClickListener? = null
        set(value) {
            field = value
            textView?.setOnLinkClickListener(value)
        }
    private var currentType: CellType = CellType.NONE
    private var textView: MarkdownTextView? = null
    private var imageView: AigcLabelImageView? = null
    private var imageBinder: MarkdownImageLoader? = null

    fun bind(cell: TableCellContent, itemContext: ItemContext) = when (cell) {
        is TableCellContent.Text -> bindText(cell)
        is TableCellContent.Image -> bindImage(cell, itemContext)
    }

    private fun bindText(cell: TableCellContent.Text) {
        // The child is swapped only on a kind change. recycle clears the old child's content and
        // binder before it is removed.
        if (currentType != CellType.TEXT) {
                // replace the current child with a text view
                recycle()
                removeAllViews()
                imageView = null
                imageBinder = null
                textView = createTextView().also {
                    it.setOnLinkClickListener(onLinkClickListener)
                    addView(it)
                }
                currentType = CellType.TEXT
            }

        val text = cell.rendered
        // Spanned text goes through setMarkdownText. Any other CharSequence is set as plain text.
        if (text is Spanned) {
            // textView is non-null here, since currentType becomes TEXT only after it is created.
            textView!!.setMarkdownText(text)
        } else {
            textView!!.text = text
        }
    }

    private fun bindImage(cell: TableCellContent.Image, itemContext: ItemContext) {
        if (currentType != CellType.IMAGE) {
            // replace the current child with an image view
            recycle()
            removeAllViews()
            textView = null
            imageView = createImageView().also { iv ->
                imageBinder = MarkdownImageLoader(iv, AigcLabelImagePresenter())
                addView(iv)
            }
            currentType = CellType.IMAGE
        }
        // Called on every image bind, including rebinds that reuse the existing view.
        imageBinder!!.load(
            cell.imageSource,
            itemContext,
            aiGenerated = cell.isAiGenerated,
        )
    }

    private fun createTextView(): MarkdownTextView = MarkdownTextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
    }

    private fun createImageView(): AigcLabelImageView = AigcLabelImageView(context).apply {
        setRadius(IMAGE_CORNER_RADIUS)
        scaleType = ImageView.ScaleType.CENTER_CROP
        defaultImage = R.drawable.work_ic_image_placeholder
        emptyImage = R.drawable.work_ic_image_placeholder
        brokenImage = R.drawable.ic_image_broken_inset
    }

    /**
     * Assuming 1px per dp, the text child gets at most 220 - 8 - 8 = 204px. A 150x40 child then
     * gives a 166x56 cell. The parent's width spec is not consulted.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val v = getChildAt(0)
        // A cell that was never bound measures 0x0.
        if (v == null) {
            setMeasuredDimension(0, 0)
            return
        }
        if (currentType == CellType.IMAGE) {
            v.measure(
                makeMeasureSpec(IMAGE_SIZE, EXACTLY),
                makeMeasureSpec(IMAGE_SIZE, EXACTLY)
            )
        } else {
            val innerWidth = maxCellWidth - paddingLeft - paddingRight
            // AT_MOST lets short text stay narrower than the limit. The parent's height spec is
            // passed to the child without subtracting the padding.
            v.measure(makeMeasureSpec(innerWidth, AT_MOST), heightMeasureSpec)
        }
        setMeasuredDimension(
            v.measuredWidth + paddingLeft + paddingRight,
            v.measuredHeight + paddingTop + paddingBottom,
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val v = getChildAt(0) ?: return
        v.layout(paddingLeft, paddingTop, paddingLeft + v.measuredWidth, paddingTop + v.measuredHeight)
    }

    /**
     * An unchanged value skips requestLayout. Only text cells use this width.
     */
    var maxCellWidth: Int = DEFAULT_MAX_CELL_WIDTH
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    /**
     * Clears image, label and text content and resets the loader, but keeps the child and
     * currentType, so the next bind of the same kind reuses the view.
     */
    fun recycle() {
        imageBinder?.reset()
        imageView?.setImageDrawable(null)
        imageView?.isAigcLabelEnabled = false
        textView?.setText(null)
    }
}
