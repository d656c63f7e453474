package com.alibaba.im.common.api.pojo;

import android.alibaba.track.base.model.TrackFrom;

/** Extra arguments of the IM id/token calls: the chat token and where the call comes from. */
public class ApiTokenParam {
    private String chatToken;
    private TrackFrom trackFrom;

    public ApiTokenParam chatToken(String chatToken) {
        this.chatToken = chatToken;
        return this;
    }

    public ApiTokenParam trackFrom(TrackFrom trackFrom) {
        this.trackFrom = trackFrom;
        return this;
    }

    public String getChatToken() {
        return chatToken;
    }

    public TrackFrom getTrackFrom() {
        return trackFrom;
    }
}
