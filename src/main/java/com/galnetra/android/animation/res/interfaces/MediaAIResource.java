package com.galnetra.android.animation.res.interfaces;

/** Marks a resource that MediaAIAnimationView can play. */
public interface MediaAIResource {
}
