// Stand-in for the media SDK's tracking parameters of a player: the scene tag its events carry.
package com.alibaba.sdk.android.mediaplayer.model;

public class VideoTrackParams {
    private final String scene;

    public VideoTrackParams(String scene) {
        this.scene = scene;
    }

    public String getScene() {
        return scene;
    }
}
