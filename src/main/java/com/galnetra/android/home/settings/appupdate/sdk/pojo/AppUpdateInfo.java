/*
 * Serializable data holder for one app update description, with public fields set and read
 * directly; flags such as forceUpdate are kept as strings rather than booleans.
 */
package com.galnetra.android.home.settings.appupdate.sdk.pojo;

import java.io.Serializable;

public class AppUpdateInfo implements Serializable {
    public String apkName;
    public String appName;
    public String forceUpdate;
    public String newFeature;
    public String[] featureList;
    public String platform;
    public String schema;
    public String verCode;
    public String verName;
    public String url;
    /**
     * On construction noticeFlag starts at "1" and forceAliCdn at "0", while the other string
     * fields start null.
     */
    public String noticeFlag = "1";
    public String forceAliCdn = "0";


    public boolean showUpdateDialog = false; // 直接显示升级弹框

    // ====== 服务器文案配置（可选）======
    public boolean useServerText = false;
    public String upgradeTitle;
    public String upgradeSubtitle;
    public String upgradeButtonText;


    private AppUpdateInfo fulFill() {
        return this;
    }
}
