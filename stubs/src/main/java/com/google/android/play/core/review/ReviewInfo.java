package com.google.android.play.core.review;

/**
 * Stand-in for Play in-app review's ReviewInfo (the library is not served here): the token a
 * review request answers and the review flow is launched with.
 */
public final class ReviewInfo {
    ReviewInfo() {
    }
}
