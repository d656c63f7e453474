package com.alibaba.im.common.utils.video.compress.listener;

/**
 * Hears a video compression (VideoCompress.compressMp4): start, progress (percent of the video's
 * length), then success or failure with the original and output sizes and bit rates (width,
 * height, width, height, bit rate, bit rate) and the length in seconds.
 */
public interface CompressListener {

    void onStart();

    void onProgress(float percent);

    void onSuccess(int originalWidth, int originalHeight, int targetWidth, int targetHeight,
                   int originalBitRate, int bitRate, long durationSeconds);

    void onFail(int originalWidth, int originalHeight, int targetWidth, int targetHeight,
                int originalBitRate, int bitRate, long durationSeconds);
}
