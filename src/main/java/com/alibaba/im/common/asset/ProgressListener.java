package com.alibaba.im.common.asset;

/** Told when a chat media item starts and ends being copied or downloaded, and how far it got. */
public interface ProgressListener {
    void onStart();

    void onProgress(float progress);

    void onEnd();
}
