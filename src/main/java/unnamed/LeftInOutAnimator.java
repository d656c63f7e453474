package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Slides the page in from the left edge and back out to the left (its width is read when the
 * animator is built).
 */
public class LeftInOutAnimator extends AnimatorProvider<ObjectAnimator, ObjectAnimator> {
    @Override
    public String animationKey() {
        return "leftInOut";
    }

    @NonNull
    @Override
    public ObjectAnimator createEnterAnimator(@NonNull View view) {
        return ObjectAnimator.ofFloat(view, "translationX", -view.getWidth(), 0);
    }

    @NonNull
    @Override
    public ObjectAnimator createExitAnimator(@NonNull View view) {
        return ObjectAnimator.ofFloat(view, "translationX", 0, -view.getWidth());
    }
}
