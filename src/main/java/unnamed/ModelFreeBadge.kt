/*
 * Draws a green badge, tilted by 12 degrees, carrying the uppercased work_model_free string in
 * white. rebuildLabel must run before drawBadge: it lays out the text, sizes the badge to fit and
 * rebuilds the tag-shaped path with its punched hole, while drawBadge returns early until a text
 * layout exists. badgeWidth and badgeHeight, and the rotated bounds derived from them, are the
 * state the two share, so a new label or font scale also changes the drawn size.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint

import com.galnetra.android.app.R

import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class ModelFreeBadge(val context: Context) {
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(30, 173, 111)
    }
    val shapePath = Path()
    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    var cachedLabel = ""
    var textLayout: StaticLayout? = null
    /**
     * The tilt's cosine and sine are computed once and reused for the rotated bounding box and for
     * the offset applied before the canvas is rotated.
     */
    val cornerRadians = Math.toRadians(12.0)
    val cosine = cos(cornerRadians).toFloat()
    val sine = sin(cornerRadians).toFloat()

    var badgeWidth = 51.047f
    var badgeHeight = 19.107f

    /**
     * With the default 51.047 by 19.107 size this is about 19.107 * 0.208 + 51.047 * 0.978 ≈ 53.9,
     * and the height below is about 29.3.
     */
    fun rotatedBoundsWidth(): Float {
        return badgeHeight * sine + badgeWidth * cosine
    }

    fun rotatedBoundsHeight(): Float {
        return badgeHeight * cosine + badgeWidth * sine
    }

    fun rebuildLabel(): Boolean {
        val resources = context.resources
        val locale = resources.configuration.locales[0]
        val originalText = context.getString(R.string.work_model_free)
        val label = originalText.uppercase(locale)
        val textSize = 12.0f * resources.configuration.fontScale
        // Returns false when label, text size and layout are all unchanged, so nothing is
        // re-measured; returns true after a rebuild.
        if (label == cachedLabel && textPaint.textSize == textSize && textLayout != null) {
            return false
        }
        cachedLabel = label
        textPaint.textSize = textSize
        val measureWidth = ceil(Layout.getDesiredWidth(label, textPaint)).toInt().coerceAtLeast(1)
        textLayout = StaticLayout.Builder.obtain(label, 0, label.length, textPaint, measureWidth)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
            .setIncludePad(false)
            .setMaxLines(1)
            .build()
        // 21 units of width are kept beside the text for the pointed end and the hole, and the
        // default size acts as a minimum, so a short label never shrinks the badge.
        badgeWidth = max(51.047f, measureWidth + 21.0f)
        badgeHeight = max(19.107f, textLayout!!.height + 4.0f)
        val width = badgeWidth
        val height = badgeHeight
        shapePath.reset()
        // EVEN_ODD makes the circle added inside the outline a hole instead of more fill.
        shapePath.fillType = Path.FillType.EVEN_ODD
        shapePath.moveTo(width - 2.0f, 0.0f)
        shapePath.cubicTo(width - 0.895f, 0.0f, width, 0.895f, width, 2.0f)
        shapePath.lineTo(width, height - 2.0f)
        shapePath.cubicTo(width, height - 0.896f, width - 0.895f, height, width - 2.0f, height)
        // The left end narrows to a point at mid-height, with short curves rounding each corner.
        shapePath.lineTo(8.454f, height)
        shapePath.cubicTo(7.2f, height, 6.018f, height - 0.589f, 5.262f, height - 1.589f)
        shapePath.lineTo(0.611f, height / 2.0f + 1.809f)
        shapePath.cubicTo(-0.198f, height / 2.0f + 0.739f, -0.198f, height / 2.0f - 0.738f, 0.611f, height / 2.0f - 1.808f)
        shapePath.lineTo(5.262f, 1.588f)
        shapePath.cubicTo(6.018f, 0.588f, 7.2f, 0.0f, 8.454f, 0.0f)
        shapePath.close()
        shapePath.addCircle(8.374f, height / 2.0f, 2.548f, Path.Direction.CW)
        return true
    }

    fun drawBadge(
        canvas: Canvas,
        maxRight: Float,
        centerY: Float,
        scale: Float,
        mirrored: Boolean,
        alpha: Float,
        rotation: Float
    ) {
        if (alpha <= 0.0f) {
            return
        }
        val layout = textLayout ?: return
        val save = canvas.save()
        // Unmirrored, the scaled rotated box ends at maxRight; mirrored, drawing starts at
        // maxRight and the flip below makes it extend rightwards from there.
        val distanceToLeft = maxRight - rotatedBoundsWidth() * scale
        val left = if (mirrored) maxRight else distanceToLeft
        canvas.translate(left, centerY)
        canvas.scale(scale, scale)
        canvas.rotate(rotation, rotatedBoundsWidth() / 2.0f, rotatedBoundsHeight() / 2.0f)
        if (mirrored) {
            canvas.translate(rotatedBoundsWidth(), 0.0f)
            canvas.scale(-1.0f, 1.0f)
        }
        // Rotating by -12 degrees lifts the right end by sine times width, so shifting down by
        // that amount first keeps the shape inside the rotated box.
        canvas.translate(0.0f, sine * badgeWidth)
        canvas.rotate(-12.0f)
        // alpha runs from 0 to 1 and maps to paint alpha 0 to 255, which the text then reuses.
        fillPaint.alpha = (alpha * 255.0f).toInt()
        canvas.drawPath(shapePath, fillPaint)
        // Flipping back before the text keeps the label readable while the shape stays mirrored.
        if (mirrored) {
            canvas.translate(badgeWidth, 0.0f)
            canvas.scale(-1.0f, 1.0f)
        }
        textPaint.alpha = fillPaint.alpha
        // The text sits in the wide part away from the point and hole: 17 units from the left
        // normally, 4 when flipped because the point is then on the right; extraSpace centres it
        // when the badge is wider than the text needs.
        val horizontalOffset = if (mirrored) 4.0f else 17.0f
        val extraSpace = (badgeWidth - 21.0f - layout.width) / 2.0f
        val verticalSpace = (badgeHeight - layout.height) / 2.0f
        canvas.translate(horizontalOffset + extraSpace, verticalSpace)
        layout.draw(canvas)
        canvas.restoreToCount(save)
    }
}
