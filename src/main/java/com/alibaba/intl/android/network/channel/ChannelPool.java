package com.alibaba.intl.android.network.channel;

/**
 * The request channels in use; plain HTTP goes over one shared HttpRequestChannel.
 */
public class ChannelPool {
    private static final ChannelPool INSTANCE = new ChannelPool();
    private final AbsRequestChannel mHttpChannel = new HttpRequestChannel();

    public static ChannelPool getInstance() {
        return INSTANCE;
    }

    public AbsRequestChannel getHttpChannel() {
        return mHttpChannel;
    }
}
