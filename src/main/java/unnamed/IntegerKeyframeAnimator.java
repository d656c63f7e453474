/*
 * Lottie animatable value over integer keyframes; createAnimation wraps the superclass's keyframes
 * in a new IntegerKeyframeAnimation.
 */
package unnamed;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;

import java.util.List;

public class IntegerKeyframeAnimator extends BaseAnimatableValue<Integer, Integer> {
    public IntegerKeyframeAnimator(List<Keyframe<Integer>> list) {
        super(list);
    }

    @Override
    public BaseKeyframeAnimation<Integer, Integer> createAnimation() {
        // Each call returns a fresh animation object.
        return new IntegerKeyframeAnimation(keyframes);
    }
}
