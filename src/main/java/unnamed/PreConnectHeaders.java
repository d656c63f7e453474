/*
 * Builds headers for pre-connect requests. Platform, OS version, device and app version values are
 * read once, in the static initializer when the class loads. getHeaders builds a single shared map
 * from those values on its first call and returns that same map from then on.
 */
package unnamed;

import android.app.Application;
import android.os.Build;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 预连接请求 Header
 */
public class PreConnectHeaders {
    public final static String TAG = "OkHttpPreConnectHeaders";

    // 平台
    public final static String PLATFORM = "android";
    // 系统版本
    public static String platformVersion;
    // 设备型号
    public static String deviceModel;
    // 设备品牌
    public static String deviceBrand;
    // 应用版本名
    public static String appVersion;
    // 应用版本号
    public static String appVersionCode;

    public static Map<String, String> headers;

    static {
        // 初始化
        String sdkInt = Build.VERSION.RELEASE;
        platformVersion = sdkInt;
        // A release string of "P" or "Q", compared case-insensitively, becomes a numeric version
        // string. Any other value passes through unchanged.
        if (platformVersion != null && platformVersion.toUpperCase(Locale.ROOT).equals("P")) {
            platformVersion = "9.0.0";
        }

        if (platformVersion != null && platformVersion.toUpperCase(Locale.ROOT).equals("Q")) {
            platformVersion = "10.0.0";
        }

        deviceModel = android.os.Build.MODEL;
        deviceBrand = Build.BRAND;

        // If no application context exists at class load, appVersion and appVersionCode stay null,
        // and the header map then stores those null values.
        Application application = SourcingBase.getInstance().getApplicationContext();
        if (application != null) {
            appVersion = AppInfoUtils.getVersionName(application);
            appVersionCode = AppInfoUtils.getVersionCodeString(application);
        }
    }

    public static Map<String, String> getHeaders() {
        initHeaders();
        return headers;
    }

    public static void initHeaders() {
        // The map is filled only once, so later changes to the static fields are not reflected in
        // it. Every caller receives the same mutable map, so an edit made by one caller is seen by
        // all of them.
        if (headers == null) {
            headers = new HashMap<>();
            headers.put("user-agent", "pre-connect");
            headers.put("platform", PLATFORM);
            headers.put("platformVersion", platformVersion);
            headers.put("deviceBrand", deviceBrand);
            headers.put("deviceModel", deviceModel);
            headers.put("appVersion", appVersion);
            headers.put("appVersionCode", appVersionCode);
        }
    }
}
