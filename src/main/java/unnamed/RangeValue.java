package unnamed;

import android.graphics.RectF;

/** A rectangle (left, top, right, bottom) that the RectFEvaluator animates between. */
public class RangeValue extends RectF {
    public RangeValue(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }

    /** Both ends are present and span an area, so there is something to animate between. */
    public static boolean isValidRange(RangeValue from, RangeValue to) {
        return from != null && to != null && !from.isEmpty() && !to.isEmpty();
    }
}
