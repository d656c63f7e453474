package com.alibaba.intl.android.mtop.domain;

/**
 * The gateway domains of one API for the online, pre and daily environments.
 */
public class RequestDomain {
    public final String onlineDomain;
    public final String preDomain;
    public final String dailyDomain;

    public RequestDomain(String onlineDomain, String preDomain, String dailyDomain) {
        this.onlineDomain = onlineDomain;
        this.preDomain = preDomain;
        this.dailyDomain = dailyDomain;
    }
}
