/*
 * The caller fills this mutable holder before a send, and the service and its send callbacks read
 * it. Fields start as null or false until set. The local-extras map is the only one created on
 * demand. fromBizId and local have getters but no setters here.
 */
package com.alibaba.im.common.message;

import com.alibaba.im.common.model.translate.TranslateMessageExtra;

import android.alibaba.track.base.model.TrackFrom;

import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.model.im.MsgSceneInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * What a send call carries besides the content: where it was sent from (track, page, business
 * type), the extension data to send with the message, local-only extras and the chat scene.
 */
public class ImMsgInfo {
    private TrackFrom trackFrom;
    private IcbuMessageExtraInfo extra;
    private Map<String, String> localExtra;
    private String fromPage;
    private String bizType;
    private String subBizType;
    private String fromBizId;
    private boolean local;
    /**
     * The chat scene data passed along with the message.
     */
    private MsgSceneInfo sceneMap;
    private TranslateMessageExtra transMessageExtra;

    public TranslateMessageExtra getTransMessageExtra() {
        return transMessageExtra;
    }

    public void setTransMessageExtra(TranslateMessageExtra transMessageExtra) {
        this.transMessageExtra = transMessageExtra;
    }

    public ImMsgInfo() {
    }

    /**
     * Only the track origin is set; everything else stays unset until its setter is called.
     */
    public ImMsgInfo(TrackFrom trackFrom) {
        this.trackFrom = trackFrom;
    }

    public TrackFrom getTrackFrom() {
        return trackFrom;
    }

    public void setTrackFrom(TrackFrom trackFrom) {
        this.trackFrom = trackFrom;
    }

    public IcbuMessageExtraInfo getExtra() {
        return extra;
    }

    public void setExtra(IcbuMessageExtraInfo extra) {
        this.extra = extra;
    }

    /**
     * @return the local extras, created empty on first use so callers may put into it
     */
    public Map<String, String> getLocalExtra() {
        // The getter never returns null. After setLocalExtra(null), the next call creates a fresh
        // empty map. A map given to the setter is stored and shared, not copied.
        if (localExtra == null) {
            localExtra = new HashMap<>();
        }
        return localExtra;
    }

    public void setLocalExtra(Map<String, String> localExtra) {
        this.localExtra = localExtra;
    }

    public String getFromPage() {
        return fromPage;
    }

    public void setFromPage(String fromPage) {
        this.fromPage = fromPage;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getSubBizType() {
        // The send callbacks put this value into their tracking events as msgType.
        return subBizType;
    }

    public void setSubBizType(String subBizType) {
        this.subBizType = subBizType;
    }

    public String getFromBizId() {
        return fromBizId;
    }


    public boolean isLocal() {
        return local;
    }


    public MsgSceneInfo getSceneMap() {
        return sceneMap;
    }

    public void setSceneMap(MsgSceneInfo sceneMap) {
        this.sceneMap = sceneMap;
    }
}
