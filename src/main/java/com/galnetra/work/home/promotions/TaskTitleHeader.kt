/*
 * Lays out a task panel header as a custom ViewGroup with up to three children: a bold title whose
 * brace-marked runs take the brand accent color, an optional secondary-colored subtitle, and an
 * optional square image loaded from a URL. The constructor fixes every size from the panel's flags
 * and adds the children. onMeasure narrows the text column to leave room for the image and takes
 * the taller of the text stack and the image stack. onLayout stacks the text upward from a bottom
 * gap and pins the image to the bottom-right corner.
 */
package com.galnetra.work.home.promotions

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.galnetra.android.app.R
import com.alibaba.intl.android.picture.widget.LoadableImageView
import unnamed.AppUtils
import unnamed.FontManager
import unnamed.HomeTaskPanel

internal class TaskTitleHeader(
    context: Context,
    panel: HomeTaskPanel,
) : ViewGroup(context) {

    private val title: TextView
    private val subtitle: TextView?
    private val hero: LoadableImageView?
    private val titleOnly = !panel.hasWelcomeText() && !panel.hasOnlySubtitle()
    /**
     * Sizes and insets here are dp and are converted with dp(context, ...) only during measure and
     * layout; e.g. titleOnly gives a 100dp image and artworkInset 100+4+8=112, otherwise
     * 120+12+0=132.
     */
    private val artworkSize = if (titleOnly) 100 else 120
    private val artworkTrailingInset = if (titleOnly) 8 else 0
    private val artworkInset = artworkSize + (if (titleOnly) 4 else 12) + artworkTrailingInset
    /**
     * Non-zero only when there is a subtitle but no welcome text, so with an image the header is
     * at least 120+42=162dp tall.
     */
    private val artworkTopInset = if (!titleOnly && !panel.hasWelcomeText()) 42 else 0
    private val bottomGap = if (titleOnly) 16 else 20
    private val titleTrailingInset: Int

    init {
        val renderedTitle = SpannableStringBuilder().apply {
            // start is read before append, so the span covers exactly the highlighted run, [start,
            // length).
            TextHighlightParser.parse(panel.title).forEach { part ->
                val start = length
                append(part.text)
                if (part.highlighted) {
                    setSpan(
                        ForegroundColorSpan(
                            AppUtils.getColorSafe(R.color.accio_accent_brand_color),
                        ),
                        start,
                        length,
                        SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
            }
        }
        title = createTextView(
            context = context,
            content = renderedTitle,
            textSizeSp = if (titleOnly) 22f else 24f,
            isBold = true,
        ).apply {
            typeface = FontManager.semiBoldTypeface
        }

        subtitle = if (panel.hasOnlySubtitle()) {
            buildTextViewWithDefaults(context, panel.subtitle, 16f).apply {
                setTextColor(AppUtils.getColorSafe(R.color.work_task_secondary))
            }
        } else {
            null
        }

        hero = panel.headerImageUrl?.let { imageUrl ->
            loadRoundedImageWithDefaults(context, imageUrl, 0, ImageView.ScaleType.FIT_CENTER)
        }

        // The title must clear the image when present and, without welcome text, a fixed 52dp;
        // e.g. titleOnly with an image gives max(112, 52)=112dp.
        titleTrailingInset = maxOf(
            if (hero != null) artworkInset else 0,
            if (!panel.hasWelcomeText()) 52 else 0,
        )

        // The image is added last, so it draws above the text where the two overlap.
        addView(title)
        subtitle?.let(::addView)
        hero?.let(::addView)
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Exact width, floored at 1px so a narrow parent never yields a zero or negative size;
        // unspecified height lets the title wrap to as many lines as it needs.
        title.measure(
            MeasureSpec.makeMeasureSpec(
                (width - dp(context, titleTrailingInset)).coerceAtLeast(1),
                MeasureSpec.EXACTLY,
            ),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        // Unlike the title, the subtitle reserves only the image inset and not the 52dp.
        subtitle?.measure(
            MeasureSpec.makeMeasureSpec(
                (width - if (hero != null) dp(context, artworkInset) else 0).coerceAtLeast(1),
                MeasureSpec.EXACTLY,
            ),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        // Title height, plus the subtitle with its 4dp gap when present, plus the bottom gap.
        val textBottom = title.measuredHeight +
            (subtitle?.let { it.measuredHeight + dp(context, 4) } ?: 0) +
            dp(context, bottomGap)
        val heroBottom = if (hero != null) {
            dp(context, artworkSize + artworkTopInset)
        } else {
            0
        }
        hero?.measure(
            MeasureSpec.makeMeasureSpec(dp(context, artworkSize), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dp(context, artworkSize), MeasureSpec.EXACTLY),
        )
        // The parent's height mode is ignored; height is always the taller of the two stacks.
        setMeasuredDimension(width, maxOf(textBottom, heroBottom))
    }

    public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Layout runs upward from the bottom, so any extra height from a taller image ends up
        // above the title.
        val titleBottom = height - dp(context, bottomGap)
        val subtitleBottom = titleBottom - (subtitle?.let { it.measuredHeight + dp(context, 4) } ?: 0)
        val titleTop = subtitleBottom - title.measuredHeight
        title.layout(0, titleTop, title.measuredWidth, titleTop + title.measuredHeight)
        subtitle?.let {
            val top = titleTop + title.measuredHeight + dp(context, 4)
            it.layout(0, top, it.measuredWidth, top + it.measuredHeight)
        }
        hero?.let {
            // The image is right-aligned minus its trailing inset and sits flush with the bottom,
            // ignoring bottomGap.
            val left = width - dp(context, artworkTrailingInset) - it.measuredWidth
            val top = height - it.measuredHeight
            it.layout(left, top, left + it.measuredWidth, top + it.measuredHeight)
        }
    }
}
