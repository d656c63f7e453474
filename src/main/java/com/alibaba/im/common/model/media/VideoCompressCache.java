package com.alibaba.im.common.model.media;

/**
 * The result of compressing a video for sending, kept per original file so the same video is not
 * compressed twice: the compressed file, its size in pixels and bytes, length, bit rate, the
 * original's size and bit rate, and how long the compression took (ms).
 */
public class VideoCompressCache {

    public String targetFilePath;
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

    public VideoCompressCache() {
    }

    /** The cache entry of a compression result. */
    public VideoCompressCache(MediaCompress result) {
        targetFilePath = result.filePath;
        width = result.width;
        height = result.height;
        size = result.size;
        duration = result.duration;
        bitrate = result.bitrate;
        originalWidth = result.originalWidth;
        originalHeight = result.originalHeight;
        originalSize = result.originalSize;
        originalBitrate = result.originalBitrate;
        compressConsume = result.compressConsume;
    }
}
