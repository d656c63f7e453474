/*
 * Mutable, serializable holder for attribution request inputs. TcBiz.attribution lowercases
 * flowType in place and passes the other fields to the attribution API one by one.
 */
package com.alibaba.intl.android.tc.attribution.sdk.biz;

import java.io.Serializable;

public class AttrParam implements Serializable {

    public String flowType;
    public String startType;
    public long launchTime;
    public long reportTime;

    public String startId;
    public String referrer;
    public String adId;
    public boolean lat;
    public String uuid;
    public String umidToken;
    public String uaToken;
    public String appInstallTimestamp;
    public String installReferrer;

    public String appInstallId;
    public String oaid;
    /**
     * Created eagerly so callers can fill it without a null check. If it is set to null, TcBiz
     * sends an empty string in its place.
     */
    public DeviceSystemInfo deviceInfo = new DeviceSystemInfo();
    public String sessionId;
    public String sessionStep;
    public boolean isFirstLaunchReport;

    public String afuid;
    public String androidId;

    public String src;
    public String query;
    public String osVersion;
    
}
