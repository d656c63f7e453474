/*
 * Supplies animation float values as the interpolation between a keyframe's start and end plus a
 * fixed offset held in the inherited value.
 */
package unnamed;

import androidx.annotation.NonNull;

public class FloatValueInterpolator extends LottieValueCallback<Float> {
    public FloatValueInterpolator() {
    }

    public FloatValueInterpolator(@NonNull Float f) {
        super(f);
    }

    @Override // unnamed.LottieValueCallback
    public Float getValue(KeyframeInterval<Float> keyframeInterval) {
        // Adds the getConstantValue offset to the MathUtils.lerp result for the current
        // interpolated progress.
        return Float.valueOf(MathUtils.lerp(keyframeInterval.getStartValue().floatValue(), keyframeInterval.getEndValue().floatValue(), keyframeInterval.getInterpolatedProgress()) + getConstantValue(keyframeInterval));
    }

    /**
     * With the no-argument constructor, value stays null unless set elsewhere, and getValue then
     * throws.
     */
    public Float getConstantValue(KeyframeInterval<Float> keyframeInterval) {
        Object value = this.value;
        if (value != null) {
            return (Float) value;
        }
        throw new IllegalArgumentException("You must provide a static value in the constructor , call setValue, or override getValue.");
    }
}
