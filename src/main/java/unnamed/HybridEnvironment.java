/*
 * Gathers device, app and screen facts into static string fields and one shared parameter map that
 * is handed to hybrid pages. The static initializer fills the fixed device and app fields once. On
 * its first call, initBaseParams copies them into baseParams along with the network environment,
 * density, device level and custom params. buildParams then rewrites the layout-dependent entries
 * on every call and returns that same map. Values put with putCustomParam after the first
 * initBaseParams reach only getCustomParams, not baseParams.
 */
package unnamed;

import android.alibaba.support.lifecycle.ActivityTraceHelper;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.alibaba.android.intl.device.NirvanaDevice;
import com.alibaba.android.intl.hybrid.darkmode.DarkModeManager;
import com.alibaba.android.intl.hybrid.darkmode.IDarkMode;
import com.alibaba.android.intl.hybrid.interfaces.IHybridActivityBase;
import com.alibaba.android.intl.hybrid.mtop.MTopRunTimeEnv;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.header.utils.ScreenUtils;
import com.alibaba.intl.android.network.extras.DefaultParamsUtil;

import java.lang.ref.Reference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HybridEnvironment {
    public static final String TAG = "WVEnvironment";

    /**
     * Created once by initBaseParams and then reused. buildParams mutates and returns this same
     * instance, so every caller shares it.
     */
    public static Map<String, String> baseParams;
    public static Map<String, String> customParams;
    public static final String PLATFORM = "android";
    /**
     * Both bar heights stay "48" until updateBarHeights replaces them with measured pixel heights.
     */
    public static String statusBarHeight = "48";
    public static String bottomBarHeight = "48";
    /**
     * Empty strings mark the size as not yet measured. In that state getScreenSize measures even
     * when useCached is true.
     */
    public static String screenWidth = "";
    public static String screenHeight = "";
    public static String clientHeight;
    public static String clientWidth;
    public static String debugMode;
    public static String appVersionCode;

    public static String appVersion;
    public static String appName;
    public static String deviceId;
    public static String deviceBrand;
    public static String deviceModel;
    public static String platformVersion = Build.VERSION.RELEASE;

    static {
        // A letter-only release value is mapped to a numeric version: "p" or "P" becomes "9.0.0",
        // and "q" or "Q" becomes "10.0.0". Any other value is kept as is.
        if (platformVersion != null && platformVersion.toUpperCase(Locale.ROOT).equals("P")) {
            platformVersion = "9.0.0";
        }
        if (platformVersion != null && platformVersion.toUpperCase(Locale.ROOT).equals("Q")) {
            platformVersion = "10.0.0";
        }
        deviceModel = Build.MODEL;
        deviceBrand = Build.BRAND;
        // If there is no application context, the app name, version, device ID, debug mode and
        // client size all stay null. initBaseParams later stores those nulls in baseParams.
        Context appContext = SourcingBase.getInstance().getApplicationContext();
        if (appContext != null) {
            appName = appContext.getPackageName();
            appVersion = AppInfoUtils.getVersionName(appContext);
            appVersionCode = AppInfoUtils.getVersionCodeString(appContext);
            deviceId = AppInfoUtils.getUtdid(SourcingBase.getInstance().getApplicationContext());
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                debugMode = "true";
            } else {
                debugMode = "false";
            }
            clientWidth = String.valueOf(SystemScreenSize.getScreenWidth());
            clientHeight = String.valueOf(SystemScreenSize.getScreenHeight());
        }
        // ConcurrentHashMap rejects null keys and values, so putCustomParam throws
        // NullPointerException if either is null.
        customParams = new ConcurrentHashMap<>();
    }

    public static void putCustomParam(String key, String value) {
        customParams.put(key, value);
    }

    @NonNull
    public static String[] getScreenSize(boolean useCached, IHybridActivityBase hybridActivityBase) {
        // Measures again when useCached is false or either cached value is empty. Otherwise it
        // returns the cached pair.
        if (!useCached || TextUtils.isEmpty(screenWidth) || TextUtils.isEmpty(screenHeight)) {
            // Measures the decor view of the currently active activity. With no active activity,
            // the previous values are returned unchanged, and they may still be empty.
            Reference activeRef = ActivityTraceHelper.getInstance().getActiveActivity();
            Activity activeActivity = activeRef != null ? (Activity) activeRef.get() : null;
            if (activeActivity != null) {
                View rootView = activeActivity.getWindow().getDecorView();
                if (rootView != null) {
                    // These are the decor view's pixel dimensions, which read 0 before the view
                    // has been laid out.
                    screenWidth = String.valueOf(rootView.getWidth());
                    screenHeight = String.valueOf(rootView.getHeight());
                }
            }
        }

        return new String[]{screenWidth, screenHeight};
    }

    public static String getBaseParam(String key) {
        // Returns null until initBaseParams has run.
        return baseParams == null ? null : baseParams.get(key);
    }

    public static Map<String, String> getParams() {
        return buildParams(null);
    }

    /**
     * hybridActivityBase decides bottomBarHeight. Only content that overlaps the navigation bar
     * gets the stored bar height; a null argument or any other case gets "0".
     */
    public static Map<String, String> buildParams(IHybridActivityBase hybridActivityBase) {
        initBaseParams();

        // If a step fails part-way, the exception is logged and the map is still returned. It then
        // holds the entries written so far plus any values left from earlier calls.
        try {
            baseParams.put("statusBarHeight", statusBarHeight);
            if (hybridActivityBase != null && hybridActivityBase.isContentOverlapsNavigationBar()) {
                baseParams.put("bottomBarHeight", bottomBarHeight);
            } else {
                baseParams.put("bottomBarHeight", "0");
            }
            // Passing false makes each build measure the screen size afresh instead of using the
            // cache.
            String[] size = getScreenSize(false, hybridActivityBase);
            baseParams.put("appWidth", size[0]);
            baseParams.put("appHeight", size[1]);
            baseParams.put("appLanguage", DefaultParamsUtil.getCurrentLanguage());
            baseParams.put("appCurrency", DefaultParamsUtil.getCurrentCurrency());
            baseParams.put("appCountry", DefaultParamsUtil.getCurrentAppCountry());
            baseParams.put("appDirection", getLayoutDirection2(SourcingBase.getInstance().getApplicationContext()));
            baseParams.put("appZipCode", DefaultParamsUtil.getAppZipCode());
            baseParams.put("addressId", DefaultParamsUtil.getAppAddressId());

            IDarkMode darkModeInstance = DarkModeManager.getDarkModeInstance();
            if (darkModeInstance != null) {
                // isDarkMode is written only while dark mode support is enabled. Because the map
                // is shared and nothing removes keys, an earlier value stays when a later call
                // skips this.
                if (darkModeInstance.isEnableDarkMode()) {
                    baseParams.put("isDarkMode", String.valueOf(darkModeInstance.isDarkMode()));
                }
            }
        } catch (Exception ex) {
            Logger4.error(TAG, ex.toString());
        }
        return baseParams;
    }

    public static Map<String, String> getCustomParams() {
        return customParams;
    }

    public static String getDeviceLevel() {
        if (NirvanaDevice.isHighLevelDevice()) {
            return "high";
        } else if (NirvanaDevice.isMediumLevelDevice()) {
            return "medium";
        } else if (NirvanaDevice.isLowLevelDevice()) {
            return "low";
        }
        return "unknow";
    }

    public static String getLayoutDirection2(Context context) {
        int direction = context.getResources().getConfiguration().getLayoutDirection();
        if (direction == View.LAYOUT_DIRECTION_RTL) {
            return "rtl";
        } else {
            return "ltr";
        }
    }

    public static String getNetworkEnv() {
        int env = MTopRunTimeEnv.getEnv();
        // Maps the MTop environment code to a name: 0 is Release, 2 is Test, 3 is Test_sandbox,
        // and 1 or 5 is Pre. Any other code, such as 4, falls through to Daily.
        switch (env) {
            case 0:
                return "Release";
            case 2:
                return "Test";
            case 3:
                return "Test_sandbox";
            case 1:
            case 5:
                return "Pre";
        }
        return "Daily";
    }

    public static String getNetworkHost() {
        String host = MTopRunTimeEnv.getHost();
        // Falls back to the fixed host when MTop reports a null or empty host.
        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        return "acs.m.shop.example";
    }

    public static int getNavBarHeight(Context context) {
        int navBarHeight = ScreenUtils.getNavigationBarHeight(context);
        // A non-positive reported height is replaced by 48, the same value the string fields start
        // with.
        return navBarHeight > 0 ? navBarHeight : 48;
    }

    public static int getStatusBarHeightPx(Context context) {
        int barHeight = ScreenUtils.getStatusBarHeight(context);
        return barHeight > 0 ? barHeight : 48;
    }

    /**
     * initBaseParams builds the map only when it is null, so this call leaves existing entries
     * untouched. The new heights reach callers through the next buildParams.
     */
    public static void refreshBarHeights() {
        updateBarHeights();
        initBaseParams();
    }

    public static void updateBarHeights() {
        // The integer pixel height is widened to float before formatting, so a height of 63 is
        // stored as "63.0".
        statusBarHeight = Float.toString(getStatusBarHeightPx(SourcingBase.getInstance().getApplicationContext()));
        bottomBarHeight = Float.toString(getNavBarHeight(SourcingBase.getInstance().getApplicationContext()));
    }

    public static void initBaseParams() {
        // The body runs only once. Fields changed later, such as platformVersion or the custom
        // params, are never copied in again.
        if (baseParams == null) {
            baseParams = new HashMap<>();

            baseParams.put("platform", PLATFORM);
            baseParams.put("platformVersion", platformVersion);
            baseParams.put("deviceBrand", deviceBrand);
            baseParams.put("deviceModel", deviceModel);
            baseParams.put("deviceId", deviceId);
            baseParams.put("appName", appName);
            baseParams.put("appVersion", appVersion);
            baseParams.put("appVersionCode", appVersionCode);
            baseParams.put("debugMode", debugMode);
            baseParams.put("networkEnv", getNetworkEnv());
            baseParams.put("networkHost", getNetworkHost());
            baseParams.put("density", String.valueOf(ScreenUtils.getDeviceDensity()));

            baseParams.put("deviceEvaluationLevel", getDeviceLevel());

            baseParams.put("clientWidth", clientWidth);
            baseParams.put("clientHeight", clientHeight);

            // Custom params are copied last, so a custom key equal to a base key such as
            // "platform" replaces the base value.
            baseParams.putAll(getCustomParams());
        }
    }
}
