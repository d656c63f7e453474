/*
 * Moves text vertically by a fixed pixel amount, adding to any shift already on the paint. The
 * same shift applies in drawing and in measuring, so layout matches rendering.
 */
package unnamed

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * 对文字施加基线偏移（像素），[baselineShift] 累加到 TextPaint.baselineShift。
 */
internal class FixedBaselineShiftSpan(private val baselineShift: Int) : MetricAffectingSpan() {
    override fun updateDrawState(tp: TextPaint) {
        tp.baselineShift += baselineShift
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.baselineShift += baselineShift
    }
}
