package com.alibaba.sdk.android.mediaplayer.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * A video to play: its ids, the streams it is offered in (one per definition), a plain play URL
 * and, for a live stream, the live info.
 */
public class DoveVideoInfo implements Serializable {

    public String id;
    public String realVideoId;
    /**
     * Length in seconds.
     */
    public int duration;
    public List<DoveVideoResource> resources;
    public String doveVideoUrl;
    public DoveLiveInfo liveInfo;

    /**
     * The id, or the real video id when no id is set.
     */
    public String getVideoId() {
        return !TextUtils.isEmpty(id) ? id : realVideoId;
    }
}
