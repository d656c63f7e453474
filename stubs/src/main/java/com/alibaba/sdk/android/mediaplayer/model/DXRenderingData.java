// Stand-in for the media SDK's DinamicX video rendering data: the settings a DXASCVideoView renders with.
package com.alibaba.sdk.android.mediaplayer.model;

public class DXRenderingData {
    public enum VideoPreLoadStrategy { AUTO }

    public String videoUrl;
    public String coverUrl;
    public boolean autoStart;
    public boolean loopPlay;
    public boolean isMute;
    public String uiMode;
    public int scaleType;
    public int scenarioType;
    public VideoPreLoadStrategy preLoadStrategy = VideoPreLoadStrategy.AUTO;
}
