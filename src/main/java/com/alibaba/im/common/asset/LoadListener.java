package com.alibaba.im.common.asset;

/** Told where a chat media item can be read (a local path or its url), or why it could not be had. */
public interface LoadListener {
    void onLoad(String path);

    void onFail(String error);
}
