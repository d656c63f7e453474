package com.alibaba.im.common.utils.ping;

/**
 * Receives the result of a background ping.
 */
public interface PingResultCallback {

    void onResult(PingResult result);
}
