// Stand-in for the Taobao media SDK's play-control context: what is to be played (video id, source,
// picked URL and definition, cache keys, backup stream) and the switches of the play.
package com.taobao.mediaplay;

import android.content.Context;

import com.taobao.mediaplay.model.MediaLiveInfo;

public class MediaPlayControlContext {
    public final Context mContext;
    public String mVideoId;
    public String mVideoSource;
    public String mFrom;
    public String mConfigGroup;
    public String mAccountId;
    public boolean mTBLive;
    public boolean mBackgroundMode;
    public org.json.JSONObject mMediaInfoParams;
    public MediaLiveInfo mMediaLiveInfo;

    private String businessId;
    private String videoUrl;
    private String videoDefinition;
    private String cacheKey;
    private String backupVideoUrl;
    private String backupVideoDefinition;
    private String backupCacheKey;
    private int backupVideoLength;
    private boolean h265;
    private boolean useRtcLive;
    private boolean useBfrtc;

    public MediaPlayControlContext(Context context) {
        mContext = context;
    }

    public void setBusinessId(String businessId) { this.businessId = businessId; }

    public String getBusinessId() { return businessId; }

    public String getVideoUrl() { return videoUrl; }

    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }

    public String getVideoDefinition() { return videoDefinition; }

    public void setVideoDefinition(String definition) {
        videoDefinition = definition;
        h265 = definition != null && definition.endsWith("_265");
    }

    public String getCacheKey() { return cacheKey; }

    public void setCacheKey(String cacheKey) { this.cacheKey = cacheKey; }

    public String getBackupVideoUrl() { return backupVideoUrl; }

    public void setBackupVideoDetail(String url, String definition) {
        backupVideoUrl = url;
        backupVideoDefinition = definition;
    }

    public void setBackupCacheKey(String key) { backupCacheKey = key; }

    public void setBackupVideoLength(int length) { backupVideoLength = length; }

    public boolean isH265() { return h265; }

    /** No hardware decoder is known here. */
    public boolean isHardwareAvc() { return false; }

    /**
     * Fixed false in this stub, which rates no device, so every device counts as not
     * low-performance.
     */
    public boolean isLowPerformance() { return false; }

    /** No speed has been measured here (kbps). */
    public int getNetSpeed() { return 0; }

    public void setUseRtcLive(boolean useRtcLive) { this.useRtcLive = useRtcLive; }

    public void setUseBfrtc(boolean useBfrtc) { this.useBfrtc = useBfrtc; }
}
