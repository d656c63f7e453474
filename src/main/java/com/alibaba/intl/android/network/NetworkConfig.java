package com.alibaba.intl.android.network;

/**
 * Settings of the plain HTTP channel.
 */
public class NetworkConfig {
    private final String userAgent = System.getProperty("http.agent", "");

    public String getUserAgent() {
        return userAgent;
    }
}
