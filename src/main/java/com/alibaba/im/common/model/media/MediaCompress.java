package com.alibaba.im.common.model.media;

/**
 * Result of compressing a picture or video before sending: the file to send, its preview, sizes,
 * and for a video its duration and bit rates; the original's size and the time the compression took.
 */
public class MediaCompress {
    public String filePath;
    public String previewPath;
    public int width;
    public int height;
    public long size;
    public long duration;
    public long bitrate;
    public int originalWidth;
    public int originalHeight;
    public long originalSize;
    public long originalBitrate;
    public long compressConsume;

    @Override
    public String toString() {
        return "MediaCompress{filePath=" + filePath + ", previewPath=" + previewPath + ", width=" + width
                + ", height=" + height + ", size=" + size + ", duration=" + duration + "}";
    }
}
