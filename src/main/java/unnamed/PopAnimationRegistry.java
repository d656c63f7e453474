/*
 * Fills a static map with five pop animators when the class loads, each keyed by its own
 * animationKey(), and looks up animators by key.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.taobao.android.abilitykit.ability.pop.animation.IAKPopAnimation;

import java.util.HashMap;
import java.util.Map;

public class PopAnimationRegistry {
    @NonNull
    public static final Map<String, IAKPopAnimation> ANIMATIONS = new HashMap<>();

    static {
        IAKPopAnimation animA = new BottomInOutAnimator();
        // If two animators return the same key, the one put later replaces the earlier one.
        ANIMATIONS.put(animA.animationKey(), animA);
        IAKPopAnimation animB = new FadeInOutAnimator();
        ANIMATIONS.put(animB.animationKey(), animB);
        IAKPopAnimation animC = new TopInOutSlideAnimator();
        ANIMATIONS.put(animC.animationKey(), animC);
        IAKPopAnimation animD = new LeftInOutAnimator();
        ANIMATIONS.put(animD.animationKey(), animD);
        IAKPopAnimation animE = new RightInOutAnimator();
        ANIMATIONS.put(animE.animationKey(), animE);
    }

    /**
     * Returns null for a null key or for a key that no animator registered.
     */
    public static IAKPopAnimation findAnimation(String key) {
        if (key == null) {
            return null;
        }
        return ANIMATIONS.get(key);
    }

    public PopAnimationRegistry() {}
}
