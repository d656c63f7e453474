/*
 * ValueAnimator between two RangeValue objects with an accelerate-decelerate interpolator. Each
 * setObjectValues call reinstalls one reused RectFEvaluator, and setRange also records
 * RangeValue.isValidRange for isValid.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

public class RangeAnimator extends ValueAnimator {

    public boolean valid = false;

    public RectFEvaluator evaluator;
    {
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public boolean isValid(){
        return valid;
    }

    public void setRange(RangeValue v1, RangeValue v2) {
        setObjectValues(v1,v2);
        valid = RangeValue.isValidRange(v1,v2);
    }

    @Override
    public void setObjectValues(Object... values) {
        super.setObjectValues(values);
        if(evaluator == null) {
            evaluator = new RectFEvaluator();
        }
        setEvaluator(evaluator);
    }

}
