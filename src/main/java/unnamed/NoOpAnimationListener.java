package unnamed;

import androidx.annotation.NonNull;

import com.galnetra.android.animation.view.AbsAIAnimationManager;

/** The listener an animation manager starts with: hears every event and does nothing. */
public class NoOpAnimationListener implements AbsAIAnimationManager.AnimationListener {

    @Override
    public void onAnimationStart() {
    }

    @Override
    public void onAnimationEnd() {
    }

    @Override
    public void onCertainAnimationStart(@NonNull String animationKey) {
    }

    @Override
    public void onCertainAnimationEnd(@NonNull String animationKey) {
    }
}
