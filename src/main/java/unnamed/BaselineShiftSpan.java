/*
 * Shifts the baseline of the text it styles, through TextPaint.baselineShift, so that the text
 * sits at a chosen vertical position. The position depends on start, end and shift together with
 * the paint's current font metrics. Clones copy all three fields, so a copy shifts text the same
 * way as the original.
 */
package unnamed;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

import androidx.annotation.NonNull;

import com.taobao.android.dinamicx.view.richtext.span.PublicCloneable;

/**
 * 控制垂直位移的 SPAN
 */
public class BaselineShiftSpan extends CharacterStyle implements PublicCloneable {
    public int start;
    public int end;
    public int shift;

    /**
     * shift is left at 0 here, so the result depends only on start, end and the font metrics.
     */
    public BaselineShiftSpan(int start, int end){
        this.start = start;
        this.end = end;
    }

    public BaselineShiftSpan(int start, int end, int shift) {
        this.start = start;
        this.end = end;
        this.shift = shift;
    }

    @NonNull
    @Override
    public Object clone() {
        return new BaselineShiftSpan(this.start, this.end, this.shift);
    }

    /**
     * Sets baselineShift to half the ascent-to-descent height, minus the font bottom, minus an
     * offset. The offset is (end - start) / 2 - end + shift, using integer division. For example,
     * start 0, end 4 and shift 0 give 2 - 4 + 0 = -2. With an ascent of -30, a descent of 8 and a
     * bottom of 10, the result is (int)(19 - 10 + 2) = 11.
     */
    @Override
    public void updateDrawState(TextPaint tp) {
        /**
         *          F.top-------------------------
         *           ^
         *           |              ^
         *           |              ||
         *           |<--- leading->||
         *           V              V| textSize
         *          A.ascender------------------
         *           ^              ||
         *           | ascent       ||
         *           V              ||
         * baseline->baseline--------x-----------
         *           ^              ||
         *           | descent      ||
         *           V              V
         *          D.descender------------------
         *           ^
         *           | bottom - descender
         *           V
         *        F.bottom--------------------------
         */
        //字符高度中点在baseline的偏移量
        int offset = (end - start) / 2 - end + shift;
        // The metrics come from this paint, so they follow whatever text size earlier styles have
        // already set.
        Paint.FontMetrics fontMetrics = tp.getFontMetrics();
        float oldPaintHeight = fontMetrics.descent - fontMetrics.ascent;
        //字符高度中点在baseline的偏移量，若想让文字根据文字高度中间布局，即baseline要在文本高度中点，偏移量-文字描底部，+文字高度一半
        tp.baselineShift = (int) (oldPaintHeight / 2.0f - fontMetrics.bottom - offset);
    }
}
