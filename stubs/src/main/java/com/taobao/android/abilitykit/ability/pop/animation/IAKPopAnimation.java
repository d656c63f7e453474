// Stand-in for the ability kit's pop animation contract
// (com.taobao.android.abilitykit.ability.pop.animation.IAKPopAnimation): an animation style known
// by its key, making the animators that bring a pop's content in and take it out.
package com.taobao.android.abilitykit.ability.pop.animation;

import android.animation.Animator;
import android.view.View;

public interface IAKPopAnimation<IN extends Animator, OUT extends Animator> {
    String animationKey();

    IN createEnterAnimator(View view);

    OUT createExitAnimator(View view);
}
