// Stand-in for the media SDK's record of the last play call made on a player view.
package com.alibaba.sdk.android.mediaplayer.videoview;

public enum MethodCallState {
    NONE, START, PAUSE, RELEASE
}
