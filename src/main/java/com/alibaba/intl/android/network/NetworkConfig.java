package com.alibaba.intl.android.network;

/**
 * Settings of the plain HTTP channel.
 */
public class NetworkConfig {
    private String userAgent = System.getProperty("http.agent", "");

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
