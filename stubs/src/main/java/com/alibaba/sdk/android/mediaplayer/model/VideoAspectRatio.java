// Stand-in for the media SDK's aspect-ratio modes of a player.
package com.alibaba.sdk.android.mediaplayer.model;

public enum VideoAspectRatio {
    FIT_CENTER, CENTER_CROP, FIT_X_Y, FIT_TOP
}
