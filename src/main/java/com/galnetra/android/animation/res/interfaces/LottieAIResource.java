package com.galnetra.android.animation.res.interfaces;

/** Marks a resource that LottieAIAnimationView can play. */
public interface LottieAIResource {
}
