/*
 * Builds the rightInOut slide pair: entry moves the view in from one width to the right, exit
 * moves it out by its width.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * 页面从右侧滑入滑出动画
 */
public class RightInOutAnimator extends AnimatorProvider<ObjectAnimator, ObjectAnimator> {
    @Override
    public String animationKey() {
        return "rightInOut";
    }

    @NonNull
    @Override
    public ObjectAnimator createEnterAnimator(@NonNull View target) {
        // Width is read when the animator is built; before layout getWidth returns 0 and the slide
        // covers no distance.
        return ObjectAnimator.ofFloat(target, "translationX", target.getWidth(), 0);
    }

    @NonNull
    @Override
    public ObjectAnimator createExitAnimator(@NonNull View target) {
        return ObjectAnimator.ofFloat(target, "translationX", 0, target.getWidth());
    }
}
