package unnamed;

import android.animation.Animator;
import android.view.View;

import androidx.annotation.NonNull;

import com.taobao.android.abilitykit.ability.pop.animation.IAKPopAnimation;

/** Makes the enter and exit animators of one animation style, known by its key. */
public abstract class AnimatorProvider<IN extends Animator, OUT extends Animator>
        implements IAKPopAnimation<IN, OUT> {

    public abstract String animationKey();

    @NonNull
    public abstract IN createEnterAnimator(@NonNull View view);

    @NonNull
    public abstract OUT createExitAnimator(@NonNull View view);
}
