package com.alibaba.sdk.android.mediaplayer.model;

import java.io.Serializable;

/**
 * Play addresses of a live stream.
 */
public class DoveLiveInfo implements Serializable {

    public String flvUrl;
    public String rtcUrl;
}
