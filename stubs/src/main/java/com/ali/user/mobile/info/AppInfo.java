// Stand-in for the login SDK's AppInfo: the SDK version and the device's UTDID.
package com.ali.user.mobile.info;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ta.utdid2.device.UTDevice;

public class AppInfo {
    private static final AppInfo INSTANCE = new AppInfo();

    public static AppInfo getInstance() {
        return INSTANCE;
    }

    public String getSdkVersion() {
        return "android_stand_in";
    }

    public String getUtdid() {
        return UTDevice.getUtdid(DataProviderFactory.getApplicationContext());
    }
}
