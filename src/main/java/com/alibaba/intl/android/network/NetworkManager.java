package com.alibaba.intl.android.network;

import com.alibaba.intl.android.network.http.ssl.SSLBuilder;

/**
 * Shared TLS builder and settings of the plain HTTP channel.
 */
public class NetworkManager {
    private static final SSLBuilder sSSLBuilder = new SSLBuilder();
    private static final NetworkConfig sNetworkConfig = new NetworkConfig();

    public static SSLBuilder getSSLBuilder() {
        return sSSLBuilder;
    }

    public static NetworkConfig getNetworkConfig() {
        return sNetworkConfig;
    }
}
