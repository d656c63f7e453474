package com.alibaba.intl.android.picture.connection.httpclient;

/**
 * Supplies the HTTP client the image library loads through.
 */
public interface CallFactory<T> {

    /** Drops the pooled connections of the client, if one was built. */
    boolean clearConnections();

    /** Whether loads may go through the system's network proxy. */
    boolean enableNetworkProxy();

    T getCallFactory();
}
