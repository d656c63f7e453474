/*
 * A character span that shifts its text's baseline using the paint's font ascent and a fixed line
 * height; clone builds an equal new span.
 */
package unnamed;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

import androidx.annotation.NonNull;

import com.taobao.android.dinamicx.view.richtext.span.PublicCloneable;

public class BaselineShiftSpan2 extends CharacterStyle implements PublicCloneable {

    public int lineHeight;
    public int spanHeight;

    public BaselineShiftSpan2(int lineHeight,int spanHeight) {
        super();
        this.lineHeight = lineHeight;
        this.spanHeight = spanHeight;

    }

    @NonNull
    @Override
    public Object clone() {
        BaselineShiftSpan2 spanClone = new BaselineShiftSpan2(lineHeight,spanHeight);
        return spanClone;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // Ascent is negative, so with ascent -20 and lineHeight 30 the shift is 50.
        tp.baselineShift = -(tp.getFontMetricsInt().ascent - lineHeight);
    }

}
