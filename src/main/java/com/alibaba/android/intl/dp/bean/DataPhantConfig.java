/*
 * Plain holder of the client's settings, filled by chained setters that return this and read back
 * by getters. Nothing is validated, so a field stays null until a caller sets it.
 */
package com.alibaba.android.intl.dp.bean;

/**
 * The app's settings for the A/B client: app version, CDN app id, the Orange namespaces that
 * locate the three configs, and the callback that supplies user and locale.
 */
public class DataPhantConfig {
    private String version;
    private String appId;
    private String configName;
    private String whiteListConfigName;
    private String launchConfigName;
    private ConfigCallback configCallback;

    /**
     * The config stores only this callback object, never the ids or locale values it returns.
     */
    public interface ConfigCallback {
        String getAliId();

        String getAccountId();

        String getLanguage();

        String getCountry();
    }

    public String getVersion() {
        return version;
    }

    public DataPhantConfig setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public DataPhantConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getConfigName() {
        return configName;
    }

    public DataPhantConfig setConfigName(String configName) {
        this.configName = configName;
        return this;
    }

    public String getWhiteListConfigName() {
        return whiteListConfigName;
    }

    public DataPhantConfig setWhiteListConfigName(String whiteListConfigName) {
        this.whiteListConfigName = whiteListConfigName;
        return this;
    }

    public String getLaunchConfigName() {
        return launchConfigName;
    }

    public DataPhantConfig setLaunchConfigName(String launchConfigName) {
        this.launchConfigName = launchConfigName;
        return this;
    }

    public ConfigCallback getConfigCallback() {
        return configCallback;
    }

    /**
     * A new callback replaces the old one, and null is accepted like any other value.
     */
    public DataPhantConfig setConfigCallback(ConfigCallback configCallback) {
        this.configCallback = configCallback;
        return this;
    }
}
