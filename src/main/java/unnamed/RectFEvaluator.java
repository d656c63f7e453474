/*
 * Linearly interpolates the four edges of a RangeValue for an animator. Example: left going from 0
 * to 100 at t = 0.25 gives 0 + 100 × 0.25 = 25.
 */
package unnamed;

import android.animation.TypeEvaluator;

public class RectFEvaluator implements TypeEvaluator<RangeValue> {

    /**
     * One instance is reused for every evaluate call, so each returned value is overwritten by the
     * next call. Copy it to keep it.
     */
    public RangeValue cachedValue;

    @Override
    public RangeValue evaluate(float t, RangeValue startValue, RangeValue endValue) {
        float left = startValue.left + (endValue.left - startValue.left) * t;
        float top = startValue.top + (endValue.top - startValue.top) * t;
        float right = startValue.right + (endValue.right - startValue.right) * t;
        float bottom = startValue.bottom + (endValue.bottom - startValue.bottom) * t;
        if(cachedValue==null)
            cachedValue = new RangeValue(left, top, right, bottom);
        else
            cachedValue.set(left,top,right,bottom);
        return cachedValue;
    }
}
