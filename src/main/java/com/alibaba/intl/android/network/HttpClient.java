package com.alibaba.intl.android.network;

import com.alibaba.intl.android.network.channel.ChannelPool;
import com.alibaba.intl.android.network.core.Request;
import com.alibaba.intl.android.network.core.Response;
import com.alibaba.intl.android.network.exception.ServerStatusException;
import com.alibaba.intl.android.network.http.io.ConnectUrl;

/**
 * One-call plain HTTP requests over the shared channel.
 */
public class HttpClient {

    /**
     * GET with the default headers. The downgrade name is kept for callers; this client has only
     * the one channel.
     */
    public static Response get(ConnectUrl connectUrl, String downgrade) throws ServerStatusException {
        return ChannelPool.getInstance().getHttpChannel().request(new Request(connectUrl.url, "GET"));
    }
}
