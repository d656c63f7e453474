/*
 * Character style that gives the spanned text a shadow by setting the paint's shadow layer each
 * time draw state is updated; clone builds a new span with the same four values.
 */
package unnamed;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

import androidx.annotation.NonNull;

import com.taobao.android.dinamicx.view.richtext.span.PublicCloneable;

public class ShadowSpan extends CharacterStyle implements PublicCloneable {
    public float shadowRadius;

    public float shadowDx;

    public float shadowDy;

    public int shadowColor;

    public ShadowSpan(float shadowRadius, float shadowDx, float shadowDy, int shadowColor) {
        this.shadowRadius = shadowRadius;
        this.shadowDx = shadowDx;
        this.shadowDy = shadowDy;
        this.shadowColor = shadowColor;
    }

    @NonNull
    @Override
    public Object clone() {
        return new ShadowSpan(shadowRadius, shadowDx, shadowDy, shadowColor);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // A radius of 0 removes the shadow layer instead of drawing one.
        tp.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
    }
}
