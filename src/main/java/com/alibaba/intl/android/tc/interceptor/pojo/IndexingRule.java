package com.alibaba.intl.android.tc.interceptor.pojo;

import java.io.Serializable;

/**
 * One app-links rule: links matching the source pattern (from the source's channel) go to the
 * destination, for app versions from the strategy's minimum on.
 */
public class IndexingRule implements Serializable {

    public static class Source implements Serializable {
        public String channel;
        public String srcPattern;
    }

    public static class Strategy implements Serializable {
        public long miniAppVersion;
    }

    public Source source;
    public Destination destination;
    public Strategy strategy;

    @Override
    public String toString() {
        return "IndexingRule{channel=" + (source == null ? null : source.channel)
                + ", srcPattern=" + (source == null ? null : source.srcPattern)
                + ", path=" + (destination == null ? null : destination.path) + "}";
    }
}
