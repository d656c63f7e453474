package com.alibaba.sdk.android.mediaplayer.model;

import java.io.Serializable;

/**
 * Play addresses of a live stream.
 */
public class DoveLiveInfo implements Serializable {

    public String flvUrl;
    public String rtcUrl;
    /** The kind of stream the URLs name (set when the URLs are parsed). */
    public DoveLiveType liveType = DoveLiveType.unknown;
    /** Whether the stream is to be warmed up before it plays. */
    public boolean warmup;

    /** Drops the RTC address so the stream plays from its FLV address. */
    public void degradeToFlv() {
        rtcUrl = null;
        liveType = com.alibaba.sdk.android.mediaplayer.utils.LiveUrlConvertUtils.getFlvType(flvUrl);
    }
}
