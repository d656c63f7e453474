package com.alibaba.android.intl.dp.cdn;

import java.util.List;

/**
 * Where a config is downloaded from (the Orange custom config or the default URL): a version and
 * the candidate files, each for SDK versions from lowest_version on.
 */
public class CdnConfig {
    public String version;
    public List<ConfigBean> config;

    public String getVersion() {
        return version;
    }

    public CdnConfig setVersion(String version) {
        this.version = version;
        return this;
    }

    public List<ConfigBean> getConfig() {
        return config;
    }

    public CdnConfig setConfig(List<ConfigBean> config) {
        this.config = config;
        return this;
    }

    public static class ConfigBean {
        public String url;
        public String lowest_version;

        public String getUrl() {
            return url;
        }

        public ConfigBean setUrl(String url) {
            this.url = url;
            return this;
        }

        public String getLowest_version() {
            return lowest_version;
        }

        public ConfigBean setLowest_version(String lowest_version) {
            this.lowest_version = lowest_version;
            return this;
        }
    }
}
