package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Slides the page up from below its bottom edge and back down (its height is read when the
 * animator is built).
 */
public class BottomInOutAnimator extends AnimatorProvider<ObjectAnimator, ObjectAnimator> {
    @Override
    public String animationKey() {
        return "bottomInOut";
    }

    @NonNull
    @Override
    public ObjectAnimator createEnterAnimator(@NonNull View view) {
        return ObjectAnimator.ofFloat(view, "translationY", view.getHeight(), 0);
    }

    @NonNull
    @Override
    public ObjectAnimator createExitAnimator(@NonNull View view) {
        return ObjectAnimator.ofFloat(view, "translationY", 0, view.getHeight());
    }
}
