// Stand-in for the media SDK's probe result of a video URL: content length, where the MP4 index (moov) sits, duration in seconds (-1 when unknown).
package com.alibaba.sdk.android.mediaplayer.model;

public class DoveUrlInfo {
    public final long contentLength;
    public final boolean hasMoov;
    public final boolean hasMoovFront;
    public final boolean hasMoovEnd;
    public final float duration;
    /** The same as hasMoovEnd and duration, under the names the pre-download code reads. */
    public final boolean moovAtEnd;
    public final float durationSeconds;

    public DoveUrlInfo(long contentLength, boolean hasMoov, boolean hasMoovFront, boolean hasMoovEnd, float duration) {
        this.contentLength = contentLength;
        this.hasMoov = hasMoov;
        this.hasMoovFront = hasMoovFront;
        this.hasMoovEnd = hasMoovEnd;
        this.duration = duration;
        this.moovAtEnd = hasMoovEnd;
        this.durationSeconds = duration;
    }
}
