package com.alibaba.intl.android.picture.event;

/**
 * Told when an animated image finishes a loop; returning false stops the animation.
 */
public interface AnimatedLoopListener {

    boolean onLoopCompleted(int loopNumber, int loopLimit);
}
