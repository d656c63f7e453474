// Stand-in for the media SDK's tracking parameters of a player: the scene tag its events carry and
// the page, content and play fields the tracking code fills in and reads back.
package com.alibaba.sdk.android.mediaplayer.model;

import java.util.HashMap;

/**
 * Holds plain values with no checks: fields the constructor leaves unset stay null (lastPlayTime
 * 0) until their setter runs, and extraParams is stored and returned as the same map, not a copy.
 */
public class VideoTrackParams {
    private String scene;
    private String pageName;
    private String videoType;
    private String contentId;
    private String productId;
    private String roleType;
    private String referrer;
    private String videoId;
    private String playId;
    private String liveUUid;
    private String step;
    private String trueViewContentId;
    private String videoDuration;
    private long lastPlayTime;
    private HashMap<String, String> extraParams;

    public VideoTrackParams(String scene) {
        this.scene = scene;
    }

    public VideoTrackParams(String scene, String videoType) {
        this.scene = scene;
        this.videoType = videoType;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getRoleType() {
        return roleType;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getPlayId() {
        return playId;
    }

    public void setPlayId(String playId) {
        this.playId = playId;
    }

    public String getLiveUUid() {
        return liveUUid;
    }

    public void setLiveUUid(String liveUUid) {
        this.liveUUid = liveUUid;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getTrueViewContentId() {
        return trueViewContentId;
    }

    public void setTrueViewContentId(String trueViewContentId) {
        this.trueViewContentId = trueViewContentId;
    }

    public String getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(String videoDuration) {
        this.videoDuration = videoDuration;
    }

    public long getLastPlayTime() {
        return lastPlayTime;
    }

    public void setLastPlayTime(long lastPlayTime) {
        this.lastPlayTime = lastPlayTime;
    }

    public HashMap<String, String> getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(HashMap<String, String> extraParams) {
        this.extraParams = extraParams;
    }
}
