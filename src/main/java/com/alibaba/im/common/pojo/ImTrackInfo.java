package com.alibaba.im.common.pojo;

import android.alibaba.track.base.model.TrackFrom;

/**
 * What a card request is tracked with: where it comes from, the message id and the card type.
 */
public class ImTrackInfo {

    public final TrackFrom trackFrom;
    public String msgId;
    public int cardType;

    public ImTrackInfo(TrackFrom trackFrom) {
        this.trackFrom = trackFrom;
    }
}
