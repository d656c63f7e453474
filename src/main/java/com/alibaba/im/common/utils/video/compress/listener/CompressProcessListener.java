package com.alibaba.im.common.utils.video.compress.listener;

/**
 * Hears a VideoCompressTask on the main thread: start, progress, then the end with whether it
 * succeeded and the original and output sizes and bit rates and the length in seconds (all 0 when
 * nothing was measured).
 */
public interface CompressProcessListener {

    void onStart();

    void onProgress(float percent);

    void onFinish(boolean result, int originalWidth, int originalHeight, int targetWidth, int targetHeight,
                  int originalBitRate, int bitRate, long durationSeconds);
}
