// Stand-in for the media SDK's playing scenarios: on-demand playback, live, and live by link.
package com.alibaba.sdk.android.mediaplayer.model;

public enum VideoScenarioType {
    PLAY_BACK, LIVE, LIVE_LINK
}
