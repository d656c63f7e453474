// Stand-in for the ACCS SDK's client configuration: app key, tag, environment and the two hosts
// the channel connects to ("host" or "host:port"). One configuration is kept per environment.
package com.taobao.accs;

import java.util.HashMap;
import java.util.Map;

public class AccsClientConfig {
    /**
     * Every default host is fixed to localhost in this stub, unlike the SDK, whose defaults point
     * at its own servers for each environment; so a Builder for env 1 with no setInappHost or
     * setChannelHost gets "localhost" for both hosts.
     */
    public static final String[] DEFAULT_CENTER_HOSTS = {"localhost", "localhost", "localhost"};
    private static final String[] DEFAULT_CHANNEL_HOSTS = {"localhost", "localhost", "localhost"};

    private static final Map<Integer, AccsClientConfig> CONFIGS = new HashMap<>();

    private final int configEnv;
    private final String appKey;
    private final String tag;
    private final boolean forePingEnable;
    private final String inappHost;
    private final String channelHost;

    private AccsClientConfig(Builder builder) {
        configEnv = builder.configEnv;
        appKey = builder.appKey;
        tag = builder.tag;
        forePingEnable = builder.forePingEnable;
        inappHost = builder.inappHost != null ? builder.inappHost : DEFAULT_CENTER_HOSTS[configEnv];
        channelHost = builder.channelHost != null ? builder.channelHost : DEFAULT_CHANNEL_HOSTS[configEnv];
    }

    public static synchronized void setAccsConfig(int env, AccsClientConfig config) {
        CONFIGS.put(env, config);
    }

    public static synchronized AccsClientConfig getConfig(int env) {
        return CONFIGS.get(env);
    }

    public int getConfigEnv() {
        return configEnv;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getTag() {
        return tag;
    }

    public boolean isForePingEnable() {
        return forePingEnable;
    }

    public String getInappHost() {
        return inappHost;
    }

    public String getChannelHost() {
        return channelHost;
    }

    public static class Builder {
        private int configEnv;
        private String appKey;
        private String tag = "default";
        private boolean forePingEnable;
        private String inappHost;
        private String channelHost;

        public Builder setConfigEnv(int configEnv) {
            this.configEnv = configEnv;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setForePingEnable(boolean forePingEnable) {
            this.forePingEnable = forePingEnable;
            return this;
        }

        public Builder setInappHost(String inappHost) {
            this.inappHost = inappHost;
            return this;
        }

        public Builder setChannelHost(String channelHost) {
            this.channelHost = channelHost;
            return this;
        }

        /** Refuses a configuration without app key or with an environment outside 0..2. */
        public AccsClientConfig build() throws AccsException {
            if (appKey == null || appKey.length() == 0) {
                throw new AccsException("appkey null");
            }
            if (configEnv < 0 || configEnv > 2) {
                throw new AccsException("env invalid: " + configEnv);
            }
            return new AccsClientConfig(this);
        }
    }
}
