package com.alibaba.openatm.callback;

/**
 * Hears the IM link of an account come back, drop (with a code and reason) or retry; the last
 * argument names the channel.
 */
public interface ImConnectionListener {
    void onReConnected(int channel);

    void onDisconnect(int code, String info, int channel);

    void onReConnecting(int channel);
}
