// Stand-in for the Aliyun loader's preload settings (how much to preload, in ms).
package com.aliyun.player.nativeclass;

public class PreloadConfig {
    private int duration;

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
