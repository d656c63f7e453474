/*
 * Switches a view's visibility when an AnimatorSet starts and again when it ends. The view is
 * found as the target of the set's first child animation, which must be an ObjectAnimator aimed at
 * a View, and nothing happens otherwise. Any failure while finding or updating the view is
 * reported to monitoring and rethrown only when debug logging is on. Cancel and repeat leave
 * visibility alone.
 */
package com.alibaba.hermes.im.control.animation;

import android.alibaba.track.base.model.TrackMap;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

public class ChatAnimatorListener implements Animator.AnimatorListener {

    /**
     * Visibility value (such as View.VISIBLE) applied when the set starts.
     */
    private final int preVisible;

    /**
     * Visibility value applied when the set ends.
     */
    private final int afterVisible;

    public ChatAnimatorListener(int preVisible, int afterVisible) {
        this.preVisible = preVisible;
        this.afterVisible = afterVisible;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // Plain animators are ignored because the target is looked up through the set's children.
        if (!(animator instanceof AnimatorSet)) {
            return;
        }
        // An empty set makes get(0) throw, which is caught below rather than checked.
        try {
            // the first child animation drives the target view
            Animator animator0 = ((AnimatorSet) animator).getChildAnimations().get(0);
            if (!(animator0 instanceof ObjectAnimator)) {
                return;
            }
            Object obj = ((ObjectAnimator) animator0).getTarget();
            if (obj instanceof View) {
                ((View) obj).setVisibility(preVisible);
            }
        } catch (Exception e) {
            // The message alone is recorded, so an exception without one logs a null message.
            ImUtils.monitorUT("ChatAnimatorErr", new TrackMap("err", e.getMessage()));
            if (ImLog.debug()) {
                throw new RuntimeException("ChatAnimatorListener onAnimationEnd Exception");
            }
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (!(animator instanceof AnimatorSet)) {
            return;
        }
        try {
            // the first child animation drives the target view
            Animator animator0 = ((AnimatorSet) animator).getChildAnimations().get(0);
            if (!(animator0 instanceof ObjectAnimator)) {
                return;
            }
            Object obj = ((ObjectAnimator) animator0).getTarget();
            if (obj instanceof View) {
                ((View) obj).setVisibility(afterVisible);
            }
        } catch (Exception e) {
            ImUtils.monitorUT("ChatAnimatorErr", new TrackMap("err", e.getMessage()));
            if (ImLog.debug()) {
                throw new RuntimeException("ChatAnimatorListener onAnimationEnd Exception");
            }
        }
    }

    /**
     * Android follows cancel() with onAnimationEnd, so the end visibility is still applied after a
     * cancel.
     */
    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
