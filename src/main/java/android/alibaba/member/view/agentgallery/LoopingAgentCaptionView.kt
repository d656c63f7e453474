/*
 * A single-line text view that rasterizes its text once into a cached bitmap and draws that bitmap
 * itself. If the text fits, it is drawn centered; if it is wider than the space inside the
 * padding, two copies scroll left in a loop. The scroll position comes from a time the caller
 * pushes in through setPlaybackTime, so the caller drives the animation. Two caches are chained:
 * ensureCaptionLayout keeps a StaticLayout keyed on the text, font padding and text metrics, and
 * ensureCaptionBitmap keeps the rendered layout keyed on text color. Text changes drop both
 * caches, and detaching drops the bitmap.
 */
package android.alibaba.member.view.agentgallery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.galnetra.android.app.R
import kotlin.math.ceil
import kotlin.math.roundToInt
import unnamed.dpToPx

class LoopingAgentCaptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    companion object {
        private const val SPEED_DP_PER_SECOND = 24f
        // Repeat pitch is text width + gap.
        private const val REPEAT_GAP_DP = 32f
    }

    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val fadeLeft = context.getDrawable(R.drawable.drawable_member_agent_fade_left)
    private val fadeRight = context.getDrawable(R.drawable.drawable_member_agent_fade_right)
    private val speedPxPerSecond = dpToPx(SPEED_DP_PER_SECOND) - dpToPx(0)
    private val repeatGapPx = dpToPx(REPEAT_GAP_DP) - dpToPx(0)
    private val fadeWidthPx = (dpToPx(16f) - dpToPx(0)).roundToInt()

    private var playbackTimeMs = 0L
    private var captionBitmap: Bitmap? = null
    private var bitmapTextColor = 0
    // Cache the measured layout; only rebuild it when the visible text, font padding, or
    // measurement-relevant paint metrics change.
    private var captionLayout: Layout? = null
    private var measuredText: String? = null
    private var measuredPaint: TextPaint? = null
    private var measuredFontPadding = false

    init {
        isSingleLine = true
    }

    fun setPlaybackTime(timeMs: Long) {
        // Repeated times are ignored, so a caller ticking at a steady value triggers no redraws.
        if (playbackTimeMs == timeMs) {
            return
        }
        playbackTimeMs = timeMs
        val availableWidth = width - compoundPaddingLeft - compoundPaddingRight
        // Only overflowing (scrolling) captions depend on time. A centered caption, or a view that
        // is not laid out yet (available width 0), skips invalidation.
        if (availableWidth > 0 && (captionLayout?.width ?: 0) > availableWidth) {
            invalidate()
        }
    }

    override fun scrollTo(x: Int, y: Int) {
        // Loop offset is computed manually; keep parent scroll fixed at (0, 0).
        super.scrollTo(0, 0)
    }

    public override fun onTextChanged(
        text: CharSequence?,
        start: Int,
        lengthBefore: Int,
        lengthAfter: Int
    ) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // Both caches are rebuilt lazily on the next measure or draw.
        captionLayout = null
        captionBitmap = null
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Frees the bitmap memory while the view is off screen. The cached layout survives, so the
        // next draw only re-rasterizes.
        captionBitmap = null
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Warms the layout cache. The measured size still comes from TextView's own measurement,
        // not from captionLayout.
        ensureCaptionLayout()
    }

    private fun hasSameTextMetrics(previous: TextPaint): Boolean {
        // Color is not part of the comparison, so changing text color alone keeps the layout
        // cache; color is handled by the bitmap cache instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            paint.equalsForTextMeasurement(previous)
        } else {
            paint.textSize == previous.textSize &&
                paint.typeface == previous.typeface &&
                paint.textScaleX == previous.textScaleX &&
                paint.textSkewX == previous.textSkewX &&
                paint.letterSpacing == previous.letterSpacing &&
                paint.flags == previous.flags &&
                paint.textLocales == previous.textLocales &&
                paint.fontFeatureSettings == previous.fontFeatureSettings &&
                paint.isElegantTextHeight == previous.isElegantTextHeight
        }
    }

    public override fun onDraw(canvas: Canvas) {
        // Do not call super: the text is fully drawn into the cached bitmap already,
        // so TextView's own onDraw would draw it a second time.
        val textValue = text
        if (textValue.isNullOrEmpty()) {
            return
        }

        val layout = ensureCaptionLayout()
        val availableWidth = width - compoundPaddingLeft - compoundPaddingRight
        // The view has no room yet, or the padding consumes it, so nothing is drawn and no bitmap
        // is allocated.
        if (availableWidth <= 0) {
            return
        }

        val bitmap = ensureCaptionBitmap(layout)
        val shouldScroll = layout.width > availableWidth
        // One loop period. For example, with a layout width of 300 px, a gap of 64 px and a speed
        // of 48 px/s, spacing is 364. At 10000 ms the offset is 480 % 364 = 116, so startX is -116
        // and the second copy starts at 248.
        val spacing = layout.width + repeatGapPx

        // Looping offset: long captions march as one continuous strip —
        // [text][fixed gap][text][gap]… — wrapping every spacing px so the two
        // drawn copies join seamlessly. Short captions stay static and centered.
        val startX = if (shouldScroll) {
            -((playbackTimeMs.toDouble() * speedPxPerSecond / 1000.0 % spacing).toFloat())
        } else {
            (availableWidth - layout.width) / 2f
        }
        // Centers vertically within the padded box. If the layout is taller than that box, this
        // goes above the top padding and the clip trims it.
        val textY = compoundPaddingTop +
            (height - compoundPaddingTop - compoundPaddingBottom - layout.height) / 2f

        val saved = canvas.save()
        // Keeps the scrolling copies and the fades out of the padding. The matching restoreToCount
        // below undoes the clip.
        canvas.clipRect(
            compoundPaddingLeft,
            compoundPaddingTop,
            width - compoundPaddingRight,
            height - compoundPaddingBottom
        )
        canvas.drawBitmap(bitmap, compoundPaddingLeft + startX, textY, bitmapPaint)
        if (shouldScroll) {
            // startX lies in (-spacing, 0], and spacing exceeds the available width here. So the
            // first copy plus this one always cover the whole visible span, with no blank stretch
            // while the loop wraps.
            canvas.drawBitmap(bitmap, compoundPaddingLeft + startX + spacing, textY, bitmapPaint)
            // Caps each fade at half the width so the two fades never overlap. For example, a 20
            // px span gets 10 px fades.
            val edgeWidth = minOf(fadeWidthPx, availableWidth / 2)
            fadeLeft?.setBounds(
                compoundPaddingLeft,
                compoundPaddingTop,
                compoundPaddingLeft + edgeWidth,
                height - compoundPaddingBottom
            )
            fadeRight?.setBounds(
                width - compoundPaddingRight - edgeWidth,
                compoundPaddingTop,
                width - compoundPaddingRight,
                height - compoundPaddingBottom
            )
            fadeLeft?.draw(canvas)
            fadeRight?.draw(canvas)
        }
        canvas.restoreToCount(saved)
    }

    private fun ensureCaptionLayout(): Layout {
        // Measures the transformed text, so the bitmap matches what TextView would show (for
        // example with a caps transformation).
        val source = transformationMethod?.getTransformation(text, this) ?: text
        val previousLayout = captionLayout
        val previousPaint = measuredPaint
        if (
            previousLayout != null &&
            previousPaint != null &&
            TextUtils.equals(source, measuredText) &&
            measuredFontPadding == includeFontPadding &&
            hasSameTextMetrics(previousPaint)
        ) {
            return previousLayout
        }

        // Uses the full unwrapped width, rounded up, with a minimum of 1 so both the layout
        // builder and createBitmap get a positive width.
        val measuredWidth = ceil(android.text.Layout.getDesiredWidth(source, paint)).toInt().coerceAtLeast(1)
        return StaticLayout.Builder.obtain(source, 0, source.length, paint, measuredWidth)
            .setAlignment(android.text.Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(includeFontPadding)
            .setMaxLines(1)
            .build()
            .also { layout ->
                captionLayout = layout
                // A new layout may differ in size or content, so the old bitmap no longer matches
                // it.
                captionBitmap = null
                measuredText = source.toString()
                // Copies the paint as a snapshot, because ensureCaptionBitmap later mutates the
                // view's paint color and that must not alter the stored metrics.
                measuredPaint = TextPaint(paint)
                measuredFontPadding = includeFontPadding
            }
    }

    private fun ensureCaptionBitmap(layout: Layout): Bitmap {
        val cachedBitmap = captionBitmap
        val currentColor = currentTextColor
        // The bitmap is reused until the current text color changes, for example through a color
        // state list reacting to pressed or enabled states.
        if (cachedBitmap != null && bitmapTextColor == currentColor) {
            return cachedBitmap
        }

        // StaticLayout draws with the view's own paint, so the color and drawable state must be
        // set on it before rasterizing.
        paint.color = currentColor
        paint.drawableState = drawableState
        return Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888).apply {
            // With no density set, drawBitmap places it at its pixel size, with no density
            // scaling.
            density = Bitmap.DENSITY_NONE
        }.also { bitmap ->
            layout.draw(Canvas(bitmap))
            captionBitmap = bitmap
            bitmapTextColor = currentColor
        }
    }
}
