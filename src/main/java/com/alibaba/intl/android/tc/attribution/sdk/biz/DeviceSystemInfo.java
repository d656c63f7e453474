/*
 * Gathers device and install-referrer details for the attribution request and turns them into a
 * JSON string. initBaseDeviceInfo reads Build constants, the boot clock and SystemUtil helpers.
 * setReferrerDetails copies the Play referrer timestamps, converted to milliseconds, and the
 * referrer string. toJsonString serializes the object with fastjson, and TcBiz sends the result as
 * one request parameter.
 */
package com.alibaba.intl.android.tc.attribution.sdk.biz;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.intl.android.tc.cookie.AppInstallChannelReferrer;
import com.alibaba.intl.android.tc.util.SystemUtil;
import com.android.installreferrer.api.ReferrerDetails;

import java.io.Serializable;

public class DeviceSystemInfo implements Serializable {

    /**
     * Starts as "" so the JSON carries an empty referrer when setReferrerDetails is never called
     * or gets null.
     */
    public String playInstallReferrer = "";
    public String apiLevel ;
    public String deviceName ;
    public String osVersion ;
    public String systemRunTime ;
    public String diskSpace ;
    public String soc ;
    public String abi ;
    public String networkOperator ;
    public String deviceManufacturer;
    public String buildName;
    public String hardwareName;
    public long referrerClickTime;   // click time on store in ms
    public long referrerClickServerTime; // click server time in ms
    public long installBeginTime;    // install begin time on store in ms
    public long installBeginServerTime; // install begin server time in ms

    public void initBaseDeviceInfo(Context context){
        apiLevel = String.valueOf(Build.VERSION.SDK_INT);
        deviceName = Build.MODEL;
        osVersion = String.valueOf(Build.VERSION.RELEASE);
        // Milliseconds since boot, including deep sleep, taken at the moment this method runs.
        systemRunTime = String.valueOf(SystemClock.elapsedRealtime());
        diskSpace = SystemUtil.getDiskSpace();
        soc = String.valueOf(SystemUtil.getBatteryCurrent(context));
        abi = SystemUtil.getCpuAbi();
        networkOperator = SystemUtil.getNetworkOperator(context);
        deviceManufacturer = Build.MANUFACTURER;
        buildName = Build.ID;
        hardwareName = Build.HARDWARE;
    }

    public void setReferrerDetails(ReferrerDetails referrerDetails) {
        // With null details, the four timestamps stay 0 and the referrer keeps its previous value.
        if (referrerDetails != null) {
            // The library reports whole seconds; multiplying by 1000L keeps long arithmetic, so 12
            // s becomes 12000 ms.
            referrerClickTime = referrerDetails.getReferrerClickTimestampSeconds() * 1000L;
            referrerClickServerTime = referrerDetails.getReferrerClickTimestampServerSeconds() * 1000L;
            installBeginTime = referrerDetails.getInstallBeginTimestampSeconds() * 1000L;
            installBeginServerTime = referrerDetails.getInstallBeginTimestampServerSeconds() * 1000L;
            playInstallReferrer = AppInstallChannelReferrer.getPlayInstallReferrer(referrerDetails);
        }
    }

    public String toJsonString() {
        String deviceInfoStr = "";
        try {
            // Any serialization exception is swallowed and the caller gets "" instead.
            deviceInfoStr = JSON.toJSONString(this);
        }catch (Exception e){
        }
        return deviceInfoStr;
    }
}
