package com.galnetra.android.animation.view;

/**
 * An AI animation view: play runs its entering, main and leaving animations; cancel stops at once;
 * quit ends after the leaving animation.
 */
public interface AIAnimation {
    void play();

    void cancel();

    void quit();
}
