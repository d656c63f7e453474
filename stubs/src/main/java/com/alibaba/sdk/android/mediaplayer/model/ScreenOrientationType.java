// Stand-in for the media SDK's screen modes of a player view.
package com.alibaba.sdk.android.mediaplayer.model;

public enum ScreenOrientationType {
    NORMAL, PORTRAIT_FULL_SCREEN, LANDSCAPE_FULL_SCREEN
}
