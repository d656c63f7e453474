/*
 * Supplies a pair of alpha animators under the key "fadeInOut". Enter fades a view from fully
 * transparent to opaque, and exit does the reverse. Neither animator sets a duration or starts
 * itself, so the caller controls timing.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

import androidx.annotation.NonNull;

public class FadeInOutAnimator extends AnimatorProvider<ObjectAnimator,ObjectAnimator> {
    @Override
    public String animationKey() {
        return "fadeInOut";
    }

    @NonNull
    @Override
    public ObjectAnimator createEnterAnimator(@NonNull View view) {
        ObjectAnimator animatorIn = ObjectAnimator.ofFloat(view,"alpha",0.f,1.f);

        return animatorIn;
    }

    @NonNull
    @Override
    public ObjectAnimator createExitAnimator(@NonNull View view) {
        ObjectAnimator animatorIn = ObjectAnimator.ofFloat(view,"alpha",1.f,0.f);
        return animatorIn;
    }
}
