// Stand-in for the media SDK's play-speed segment: from a play time (ms) to an end time (open until set) at one speed.
package com.alibaba.sdk.android.mediaplayer.model;

public class PlaySpeed {
    private final long startTime;
    private long endTime = -1;
    private final float playSpeed;

    public PlaySpeed(long startTime, float playSpeed) {
        this.startTime = startTime;
        this.playSpeed = playSpeed;
    }

    public PlaySpeed(long startTime, long endTime, float playSpeed) {
        this(startTime, playSpeed);
        this.endTime = endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public float getPlaySpeed() {
        return playSpeed;
    }
}
