package com.alibaba.sdk.android.mediaplayer.model;

import java.io.Serializable;

/**
 * One stream of a video: its definition (ld, sd, hd, ud, with a "_265" suffix for H.265), its URL
 * and cache key, and the stream to fall back to when this one can't be played.
 */
public class DoveVideoResource implements Serializable {

    public String definition;
    public String video_url;
    public String cacheKey;
    public DoveVideoResource backupVideoInfo;
    /** Frame size in pixels. */
    public int width;
    public int height;
    /** Size of the stream in bytes. */
    public long length;
    /** Bits per second. */
    public long bitrate;
    /** Bytes that must be loaded before play can start. */
    public int playableBytes;
}
