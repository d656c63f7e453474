// Stand-in for the media SDK's DinamicX video rendering data: the settings and data a DXASCVideoView
// renders with (here in src/main/java: it holds the app's DoveVideoInfo).
package com.alibaba.sdk.android.mediaplayer.model;

import com.alibaba.fastjson.JSONObject;

public class DXRenderingData {
    public enum VideoPreLoadStrategy { AUTO, DISABLE }

    public String videoUrl;
    public String coverUrl;
    public boolean autoStart;
    public boolean loopPlay;
    public boolean isMute;
    public String uiMode;
    public int scaleType;
    public int scenarioType;
    /** Whether this video may play while another one plays (scenarios other than 0). */
    public boolean allowMultiInstance;
    public String videoId;
    /** The video node's data (ids, sizes, duration, resources). */
    public JSONObject videoData;
    /** The DinamicX render the video node belongs to. */
    public com.taobao.android.dinamicx.DXRuntimeContext dxRuntimeContext;
    /** The whole card's data the video sits in. */
    public JSONObject nodeFullData;
    /** Seconds of video to pre-download. */
    public int preloadSize;
    public boolean useSurfaceView;
    public boolean reusePlayer;
    /** The video parsed from videoData. */
    public DoveVideoInfo doveVideoInfo;
    public VideoPreLoadStrategy preLoadStrategy = VideoPreLoadStrategy.AUTO;
}
