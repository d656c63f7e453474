/*
 * Keeps one shared set of request parameters in a full name-value map and in a smaller map that
 * mirrors only pre-registered keys. Every setter goes through internalPut(boolean, ...), which
 * either drops or blanks empty values and copies a changed value into the small map when that key
 * is registered there. copyFromProvider stores the provider and pulls every value from it.
 * initBasicExtra and initializeDisplayMetrics read screen sizes from the provider's
 * DisplayProvider, so the provider should be copied first for its values to apply. The getters
 * hand out the live internal maps.
 */
package com.alibaba.intl.android.network.extras;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.network.util.AndroidUtil;

import java.util.HashMap;
import java.util.Map;

/*package*/ class InternalRequestExtras implements InterfaceRequestExtras {

    /**
     * Created eagerly when the class loads, and getInstance returns this same object.
     */
    public static InternalRequestExtras sInstance = new InternalRequestExtras();

    /**
     * Set only by copyFromProvider; while it is null, display values come from the platform
     * Resources instead.
     */
    RequestExtrasProvider mExtrasProvider;

    /**
     * Null means initBasicExtra has not finished. It becomes TRUE only at the end of that method,
     * so a call that throws part-way leaves it null and the next call runs again.
     */
    private Boolean isInitialized;

    private String mCurrentLanguage = null;
    private String mCurrentAppCountry = null;
    private String mCurrentCurrency = null;

    private String mDeviceLevel = null;

    private String mAppZipCode = null;
    private String mAppAddressId = null;

    /**
     * Holds every parameter ever written through internalPut; nothing here removes keys.
     */
    private final HashMap<String, String> mArrayNameValuePair = new HashMap<String, String>();
    /**
     * A key's presence, not its value, marks it for mirroring. Values stay null until internalPut
     * accepts a value for that key.
     */
    private final HashMap<String, String> mSimplifyParams = new HashMap<String,
        String>(16);

    /**
     * Singleton instance of this class.
     */
    public static InternalRequestExtras getInstance() {
        return sInstance;
    }

    /**
     * Registers the mirrored keys with null values, so containsKey in internalPut is true for them
     * from the start.
     */
    private InternalRequestExtras() {

        // 简化参数的键
        mSimplifyParams.put("deviceId", null);
        mSimplifyParams.put("versionCode", null);
        mSimplifyParams.put("currency", null);
        mSimplifyParams.put("timeZone", null);
        mSimplifyParams.put("language", null);
        mSimplifyParams.put("countryCode", null);
        mSimplifyParams.put("appCountry", null);
        mSimplifyParams.put("localeCode", null);
        mSimplifyParams.put("displayWidth", null);
        mSimplifyParams.put("dpScaling", null);
        mSimplifyParams.put("deviceLevel", null);

        mSimplifyParams.put("appZipCode", null);
    }

    public void copyFromProvider(Context context,
                                 RequestExtrasProvider provider) {
        if (provider == null) {
            return;
        }
        // Stored so later display calls (initBasicExtra, initializeDisplayMetrics, setDisplaySize)
        // can reach its DisplayProvider.
        mExtrasProvider = provider;

        // setLanguage reads the target SDK from SourcingBase's application context, not from the
        // context passed here.
        setLanguage(provider.getLanguage(context));
        setCountryCode(provider.getCountryCode(context));
        setChannel(provider.getChannel(context));
        setCurrency(provider.getCurrency(context));
        setAppCountry(provider.getAppCountry(context));
        setAppZipCode(provider.getAppZipCode(context));

        setDeviceId(provider.getDeviceId(context));
        setLocaleCode(provider.getLocaleCode(context));
        setTimezone(provider.getTimezone(context));
        // Concatenating with the empty string turns the returned version code into text, for
        // example 123 becomes "123".
        setVersionCode(provider.getVersionCode(context) + "");
        setVersionName(provider.getVersionName(context));
        setDeviceLevel(provider.getDeviceLevel(context));

        // "addressId" is registered in the small map only here, before setAppAddressId, so that
        // the address gets mirrored. If the provider call throws, the key is not registered, the
        // address is not set and the exception is discarded.
        try {
            String addressId = provider.getAppShippingAddressId(context);
            mSimplifyParams.put("addressId", null);
            setAppAddressId(addressId);
        } catch (Throwable e) {
        }

    }

    /**
     * 获取当前的地址 ID
     */
    public String getAppAddressId() {
        return mAppAddressId;
    }

    /**
     * 获得应用的所有扩展参数。 注意： <br>
     * 这个方法获取到的HashMap对象是内部的引用，不应该增删Map的元素。
     */
    public Map<String, String> getAppParams() {
        // Live reference: changes made through it alter what every later request sees.
        return mArrayNameValuePair;
    }

    /**
     * 获取当前的 zip code
     */
    public String getAppZipCode() {
        return mAppZipCode;
    }

    /**
     * 获取当前国家
     */
    public String getCurrentAppCountry() {
        return mCurrentAppCountry;
    }

    /**
     * 获取当前语言的货币
     */
    public String getCurrentCurrency() {
        return mCurrentCurrency;
    }

    /**
     * 获得当前语言
     */
    public String getCurrentLanguage() {
        return mCurrentLanguage;
    }

    /**
     * 获取当前设备等级
     */
    public String getDeviceLevel() {
        return mDeviceLevel;
    }

    /**
     * 获取扩展参数的值
     */
    public String getExtraValue(String name) {
        return mArrayNameValuePair.get(name);
    }

    /**
     * 获得应用的简化参数。 注意： <br>
     * 这个方法获取到的HashMap对象是内部的引用，不应该增删Map的元素。
     */
    public Map<String, String> getSimplifyAppParams() {
        // Live reference. Registered keys whose value has not been set yet map to null.
        return mSimplifyParams;
    }

    /**
     * 设置基础参数，只执行一次
     */
    public void initBasicExtra(Context context) {

        // Once a call has completed, later calls return here and do nothing.
        if (isInitialized != null && isInitialized) {
            return;
        }

        // The provider's own display setup runs first, so initializeDisplayMetrics then reads
        // values that are already initialized.
        DisplayProvider provider = mExtrasProvider == null ? null : mExtrasProvider.getDisplayProvider();
        if (provider != null) {
            provider.initDisplayMetrics(context);
        }

        // initialize display metrics
        initializeDisplayMetrics(context);

        // device model
        internalPut("deviceModel", Build.MODEL);
        // os version
        internalPut("opVersion", "android " + Build.VERSION.RELEASE);

        String countryInfo = AndroidUtil.getLocaleCountryInfo(context);
        // initialize country
        setCountryCode(TextUtils.isEmpty(countryInfo) ? "us" : countryInfo);

        isInitialized = Boolean.TRUE;
    }

    /**
     * 初始化displaymetrics的信息
     */
    public void initializeDisplayMetrics(Context context) {

        Resources resource = context.getResources();
        // Without resources nothing is written, and the display keys keep any earlier values.
        if (resource == null) {
            return;
        }

        int width;
        int height;
        int deviceWidth;
        float density;

        RequestExtrasProvider provider = mExtrasProvider;
        DisplayProvider displayProvider = provider == null ? null : provider.getDisplayProvider();
        // A DisplayProvider can report a display width that differs from the device width. The
        // fallback path uses widthPixels for both.
        if (displayProvider != null) {
            width = displayProvider.getDisplayWidth();
            height = displayProvider.getDisplayHeight();
            deviceWidth = displayProvider.getDeviceWidth();
            density = displayProvider.getDisplayDensity();
        } else {
            DisplayMetrics metrics = resource.getDisplayMetrics();
            height = metrics.heightPixels;
            deviceWidth = metrics.widthPixels;
            density = metrics.density;
            width = deviceWidth;
        }

        // Numbers are stored as text, for example a density of 2.75 becomes "2.75". "displayWidth"
        // and "dpScaling" are also mirrored into the small map.
        internalPut("displayWidth", String.valueOf(width));
        internalPut("displayHeight", String.valueOf(height));
        internalPut("dpScaling", String.valueOf(density));
        internalPut("deviceWidth", String.valueOf(deviceWidth));
    }

    /**
     * 该方法主要提供给内部使用
     *
     * @param name  名称
     * @param value 值
     */
    public void internalPut(String name, String value) {
        internalPut(false, name, value);
    }

    /**
     * 设置地址 ID
     */
    public void setAppAddressId(String adressId) {
        mAppAddressId = adressId;
        // This uses the lenient put, so a null id is stored as "". It is mirrored only if
        // copyFromProvider registered the key.
        internalPut("addressId", adressId);
    }

    /**
     * 设置购物国家
     */
    public void setAppCountry(String appCountry) {
        mCurrentAppCountry = appCountry;
        // The strict put ignores an empty value, so the map keeps the previous country while the
        // field takes the new value.
        internalPut(true, "appCountry", appCountry);
    }

    /**
     * 设置Zip code
     */
    public void setAppZipCode(String zipcode) {
        mAppZipCode = zipcode;
        internalPut("appZipCode", zipcode);
    }

    /**
     * 设置channelId
     */
    public void setChannel(String channelId) {
        internalPut("channelId", channelId);
    }

    /**
     * 设置国家码，如中国是：cn
     */
    public void setCountryCode(String countryCode) {
        internalPut(true, "countryCode", countryCode);
    }

    /**
     * 设置当前货币类型
     */
    public void setCurrency(String currency) {
        mCurrentCurrency = currency;
        // As with appCountry, an empty currency leaves the map entry unchanged but still
        // overwrites the field.
        internalPut(true, "currency", currency);
    }

    /**
     * 设置设备的Id
     */
    public void setDeviceId(String deviceId) {
        // Both keys receive the same value, but only "deviceId" is a mirrored key.
        internalPut("deviceId", deviceId);

        // 同时以 device_id 为键保存一份
        internalPut("device_id", deviceId);
    }

    /**
     * 设置设备等级
     */
    public void setDeviceLevel(String deviceLevel) {
        mDeviceLevel = deviceLevel;
        internalPut(true, "deviceLevel", deviceLevel);
    }

    /**
     * 设置屏幕的尺寸
     *
     * @param width  屏幕宽度
     * @param height 屏幕高度
     */
    public void setDisplaySize(int width, int height) {
        // Values that are not positive are ignored per dimension. For example,
        // setDisplaySize(1080, 0) with no provider sets both displayWidth and deviceWidth to
        // "1080" and leaves displayHeight as it was.
        if (width > 0) {
            internalPut("displayWidth", String.valueOf(width));

            int deviceWidth = width;
            DisplayProvider displayProvider = mExtrasProvider == null ? null : mExtrasProvider.getDisplayProvider();
            if (displayProvider != null) {
                // A provider's device width replaces the passed width only for "deviceWidth";
                // "displayWidth" keeps the passed value.
                deviceWidth = displayProvider.getDeviceWidth();
            }
            internalPut("deviceWidth", String.valueOf(deviceWidth));
        }

        if (height > 0) {
            internalPut("displayHeight", String.valueOf(height));
        }
    }

    /**
     * 设置语言，如中文是：zh
     */
    public void setLanguage(String language) {
        // Only apps targeting SDK 35 or higher pass the code through LanguageInterface's ISO 639
        // mapping; others store it unchanged.
        if (SourcingBase.getInstance().getApplicationContext().getApplicationInfo().targetSdkVersion >= 35) {
            mCurrentLanguage = LanguageInterface.getInstance().getISO639NewestLanguage(language);
        } else {
            mCurrentLanguage = language;
        }
        // The stored value is the mapped code, so the field and the map always agree here when the
        // value is non-empty.
        internalPut(true, "language", mCurrentLanguage);
    }

    /**
     * 设置localeCode例: zh_CN
     */
    public void setLocaleCode(String localecode) {
        internalPut(true, "localeCode", localecode);
    }

    /**
     * 设置时区
     */
    public void setTimezone(String timezone) {
        internalPut(true, "timeZone", timezone);
    }

    /**
     * 设置用户程序的versioncode
     */
    public void setVersionCode(String version) {
        // The lenient put stores a null or empty version as "".
        internalPut("versionCode", version);
    }

    /**
     * 设置用户程序的versionname
     */
    public void setVersionName(String version) {
        internalPut("versionName", version);
    }

    /**
     * 该方法主要提供给内部使用
     *
     * @param nullNotAccepted 空数据是否拒绝
     * @param name            名称
     * @param value           值
     */
    public void internalPut(boolean nullNotAccepted, String name, String value) {
        // name必须是非空字符串
        if (!TextUtils.isEmpty(name)) {
            // value不能允许为空的时候 判断一下是否为空。
            if (TextUtils.isEmpty(value)) {
                // With nullNotAccepted true, an empty value leaves any earlier entry in place;
                // otherwise "" is stored. For example, setCurrency("") keeps the old currency,
                // while setChannel("") sets channelId to "".
                if (nullNotAccepted) {
                    return;
                } else {
                    value = "";
                }
            }
            // 更新到容器中，如果修改了才需要改变
            String oldValue = mArrayNameValuePair.get(name);
            // An unchanged value skips both writes. Because the two maps are only written
            // together, a mirrored key holds the same value in both.
            if (oldValue == null || !oldValue.equals(value)) {
                mArrayNameValuePair.put(name, value);
                // 如果其中值一个简化参数，也需要保存到简化参数中
                if (mSimplifyParams.containsKey(name)) {
                    mSimplifyParams.put(name, value);
                }
            }
        }
    }

}
