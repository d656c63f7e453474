/*
 * Describes the asker of an A/B request through chained setters. Each setter stores one field and
 * returns this, so a whole condition can be built in one expression. No value is checked or
 * normalised here.
 */
package com.alibaba.android.intl.dp.bean;

/**
 * Who asks: platform, channel, country, language and app version, matched against an
 * experiment's conditions.
 */
public class Condition {
    public String platform;
    public String channel;
    public String country;
    public String language;
    public String version;

    public Condition setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public Condition setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public Condition setCountry(String country) {
        this.country = country;
        return this;
    }

    public Condition setLanguage(String language) {
        this.language = language;
        return this;
    }

    public Condition setVersion(String version) {
        this.version = version;
        return this;
    }
}
