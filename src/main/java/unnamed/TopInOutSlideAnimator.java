/*
 * Slides a view vertically by its own height: the entry animates translationY from minus the
 * height to 0, and the exit animates from 0 back to minus the height.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

import androidx.annotation.NonNull;

public class TopInOutSlideAnimator extends AnimatorProvider<ObjectAnimator, ObjectAnimator> {
    @Override
    public String animationKey() {
        return "topInOut";
    }

    @NonNull
    @Override
    public ObjectAnimator createEnterAnimator(@NonNull View view) {
        // The height is read when the animator is built, so a view not yet laid out has height 0
        // and does not move.
        return ObjectAnimator.ofFloat(view, "translationY", -view.getHeight(), 0);
    }

    @NonNull
    @Override
    public ObjectAnimator createExitAnimator(@NonNull View view) {
        return ObjectAnimator.ofFloat(view, "translationY", 0, -view.getHeight());
    }
}
