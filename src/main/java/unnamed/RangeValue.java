package unnamed;

import android.graphics.RectF;

/** A rectangle (left, top, right, bottom) that the RectFEvaluator animates between. */
public class RangeValue extends RectF {
    public RangeValue(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }
}
