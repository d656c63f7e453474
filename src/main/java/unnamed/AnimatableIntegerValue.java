/*
 * Holds integer keyframes handed to the qr0 base, and on each createAnimation call builds a new
 * fm4 animation from base field a.
 */
package unnamed;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;

import java.util.List;

public class AnimatableIntegerValue extends qr0<Integer, Integer> {
    public AnimatableIntegerValue(List<ut4<Integer>> list) {
        super(list);
    }

    @Override
    public BaseKeyframeAnimation<Integer, Integer> createAnimation() {
        return new fm4(this.a);
    }
}
