package com.alibaba.android.intl.accs.interfaces;

/**
 * The ACCS channel's state after its last connect or disconnect.
 */
public class AccsConnectInfo {
    public boolean connected;
    public String host;
    public boolean isCenterHost;
    public boolean isInapp;
    public int errorCode;
    public String errorDetail;
}
