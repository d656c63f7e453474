package com.alibaba.android.intl.hybrid.models;

/**
 * The web login cookie the free-login call hands back before it is written: the passport URL it
 * belongs to.
 */
public class FreeLoginCookieInfo {
    public String passportUrl;
}
