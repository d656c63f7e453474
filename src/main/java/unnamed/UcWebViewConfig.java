/*
 * Holds WebView settings in a lazily built singleton, plus two static lists of lowercase device
 * models and brands that mark devices unable to run the UC core. The static block seeds those
 * lists. The constructor then appends the stored lists, copies each stored setting into a field,
 * and queues registerOrangeListener on WorkQueues.defaultQueue. updateConfig parses each pushed
 * map and writes the accepted values to storage and to the fields. The getters, isLoadUcCore and
 * the two URL matchers read those fields together with the device or suffix lists.
 */
package unnamed;

import android.os.Build;
import android.text.TextUtils;

import android.nirvana.core.async.TaskFactory;

import com.taobao.orange.OConfigListener;
import com.taobao.orange.OrangeConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * WebView settings. Instance fields start from the values stored in UcWebViewConfigPrefs, then follow
 * the Orange namespace "uc_webview_config". Every update writes through to UcWebViewConfigPrefs as
 * well as the field.
 */
public class UcWebViewConfig {
    /**
     * Log tag for every Logger5 call in this class.
     */
    public static final String TAG = "UCWebViewControl";
    public static final String CONFIG_NAME = "uc_webview_config";

    /**
     * Model and brand lists are split on this without trimming entries. So "a, b" stores " b" with
     * its leading space, and a device reporting "b" would not match it.
     */
    public static final String SEPARATOR = ",";

    /**
     * updateConfig reads these keys from the Orange map. Each key drives one field and one
     * UcWebViewConfigPrefs setter.
     */
    public static final String KEY_DEVICE_MODEL_LIST = "deviceModelList";
    public static final String KEY_DEVICE_BRAND_LIST = "deviceBrandList";
    public static final String KEY_LOAD_UC_CORE = "isLoadUcCore";
    public static final String KEY_USE_SYSTEM_WEBVIEW = "isUseSystemWebView";
    public static final String KEY_ENABLE_MULTI_PROCESS = "isEnableMultiProcess";
    public static final String KEY_ENABLE_GPU_PROCESS = "isEnableGPUProcess";
    public static final String KEY_ASYNC_INIT_TIME = "asyncInitUcCoreTime";
    public static final String KEY_ENABLE_PRE_INIT_PREFETCH = "isEnablePreInitEarlyPrefetch";
    public static final String KEY_MAX_HYBRID_STACK_COUNT = "maxHybridStackCount";
    public static final String KEY_MAX_HYBRID_STACK_COUNT_LOW_DEVICE = "maxHybridStackCountByLowDevice";
    public static final String KEY_DELAY_AUTO_LOGIN_TIME = "delayAutoLoginTime";

    public static final String KEY_ENABLE_ZCACHE_GRAY = "isEnableZCacheGray";
    //是否开启预加载 默认位false
    public static final String KEY_SSR_PAGE_EARLY_CONFIG = "SSRPageEarlyConfig";
    //禁掉预加载
    public static final String KEY_DISABLE_SSR_PAGE_SNAPSHOT = "disableSSRPageSnapshot";
    //禁掉预加载是否渲染了WebView
    public static final String KEY_DISABLE_PRE_RENDER_WEBVIEW = "disablePreRenderWebVIew";
    //预下载快照白名单
    public static final String KEY_SSR_PAGE_WHITE_LIST = "ssrPageWhiteList";
    //预下载快照是否命中zcache配置后缀列表
    public static final String KEY_SSR_PAGE_DETECT_ZCACHE_LIST = "ssrPageDetectZCacheList";
    //预下载最大并发
    public static final String KEY_SSR_PAGE_MAX_DOWNLOAD_COUNT = "ssrPageMaxDownloadCount";
    //快照最小值
    public static final String KEY_SNAPSHOT_MIN_BODY_SIZE = "snapshotMinBodySize";
    //预下载间隔
    public static final String KEY_SSR_PAGE_DOWNLOAD_INTERVAL = "ssrPageDownloadIntervalMillTime";
    /**
     * Both lists only grow: the add methods append and nothing in this class removes entries.
     * Duplicates are kept, for example "bbf100-6", which the static block adds twice.
     * CopyOnWriteArrayList lets the Orange update job append entries while isUcCoreSupportedDevice
     * iterates.
     */
    public static List<String> deviceModels = new CopyOnWriteArrayList<>();
    public static List<String> deviceBrands = new CopyOnWriteArrayList<>();

    static {
        // 不支持UC内核的设备型号与品牌
        addModels("SM-N9000Q,SM-P601,SM-A300F,SM-J330F,SM-J400M,SM-A750FN,SM-A730F,BBF100-6,GT-P7500");
        addModels("BBF100-6,BBB100-2,BBE100-4,BBF100-1,BBB100-1,BBF100-2");
        // Entries are lowercased on the way in, so "Philips S386" is stored as "philips s386" and
        // matched against the lowercased Build.MODEL.
        addModels("BBD100-1,BBE100-5,BBE100-1,BBB100-7,Philips S386");
        addModels("SM-A530F,BLL-L21,BBE100-1,BBE100-2,SM-J510MN,EVA-L09,LG-X230,Azumi_IRO_A5_Q");
        addModels("d6503,k10a40");
        addModels("Infinix X663");
        addModels("220333QL,220333QAG,SM-A065M,TECNO BG6,U572AC");
        addModels("V2242A");
        addModels("ELE-AL00");
        addModels("OPPO A83,OPPO A83t");
        addModels("Infinix X6831");
        addModels("X70-2021");
        addModels("TECNO CH6");
        addModels("TECNO KJ5");

        addModels("SM-P610");

        // Brands are matched as whole strings after lowercasing. Build.BRAND "BlackBerry" becomes
        // "blackberry" and hits, and "MILII" is stored as "milii".
        addBrands("blackberry");
        addBrands("MILII");
    }

    /**
     * Assigned once under the class lock by getInstance. It is volatile so the unlocked read in
     * getInstance sees a fully constructed instance.
     */
    public static volatile UcWebViewConfig _instance;
    /**
     * These initial values are all overwritten in the constructor by the UcWebViewConfigPrefs values.
     */
    public boolean loadUcCore = true;
    public boolean enableZCacheGray = false;
    //延时加载webView 默认5s
    public int asyncInitUcCoreTime = 5 * 1000;
    public boolean useSystemWebView = false;
    //开启多进程 默认不开启
    public boolean enableMultiProcess = false;
    //开启 Gpu 进程 默认不开启
    public boolean enableGpuProcess = false;
    //开启预请求 默认开启
    public boolean enablePreInitEarlyPrefetch = true;
    /**
     * The hybrid stack limits come from Integer.parseInt with no range check, so values such as 0
     * or a negative number are kept exactly as received.
     */
    public int maxHybridStackCount = 3;
    public int maxHybridStackCountLowDevice = 3;
    //延时自动登录时间
    public int delayAutoLoginTime = -1;
    //是否开启预加载 默认false
    public int ssrPageEarlyConfig = 0;
    //禁掉预加载
    public boolean disableSsrPageSnapshot = false;
    //禁掉预加载是否渲染了WebView
    public boolean disablePreRenderWebView = false;
    //预下载快照白名单
    public CopyOnWriteArrayList<String> ssrPageWhiteList = null;
    //预下载快照是否命中zcache配置后缀列表
    public CopyOnWriteArrayList<String> ssrPageDetectZCacheList = null;
    //预下载最大并发
    public int ssrPageMaxDownloadCount = 1;
    //预下载最小页面大小
    public int snapshotMinBodySize = 10240;
    //预下载间隔
    public int ssrPageDownloadIntervalMillTime = 30000;

    /**
     * Runs once, from getInstance. The stored model and brand strings are appended to the static
     * lists, adding to the seeded entries rather than replacing them. Every scalar and list field
     * then takes its stored value, so the last committed Orange values apply from the start of a
     * new launch.
     */
    public UcWebViewConfig() {
        addModels(UcWebViewConfigPrefs.getInstance().getDeviceModelList());
        addBrands(UcWebViewConfigPrefs.getInstance().getDeviceBrandList());
        enableZCacheGray = UcWebViewConfigPrefs.getInstance().isEnableZCcacheGray();
        this.loadUcCore = UcWebViewConfigPrefs.getInstance().isLoadUcCore();
        this.useSystemWebView = UcWebViewConfigPrefs.getInstance().isUseSystemWebView();
        this.asyncInitUcCoreTime = UcWebViewConfigPrefs.getInstance().getAsyncInitUcCoreTime();
        this.enableMultiProcess = UcWebViewConfigPrefs.getInstance().isEnableMultiProcess();
        this.enableGpuProcess = UcWebViewConfigPrefs.getInstance().isEnableGPUProcess();
        this.enablePreInitEarlyPrefetch = UcWebViewConfigPrefs.getInstance().isEnablePreInitEarlyPrefetch();
        this.maxHybridStackCount = UcWebViewConfigPrefs.getInstance().getMaxHybridStackCount();
        this.maxHybridStackCountLowDevice = UcWebViewConfigPrefs.getInstance().getMaxHybridStackCountByLowDevice();
        this.delayAutoLoginTime = UcWebViewConfigPrefs.getInstance().getDelayAutoLoginTime();
        this.ssrPageEarlyConfig = UcWebViewConfigPrefs.getInstance().getSRPageEarlyConfig();
        this.disableSsrPageSnapshot = UcWebViewConfigPrefs.getInstance().isDisableSSRPageSnapshot();
        this.disablePreRenderWebView = UcWebViewConfigPrefs.getInstance().isDisablePreRenderWebView();
        this.ssrPageWhiteList = UcWebViewConfigPrefs.getInstance().getSsrPageWhiteList();
        this.ssrPageDetectZCacheList = UcWebViewConfigPrefs.getInstance().getSsrPageDetectZCacheList();
        this.ssrPageMaxDownloadCount = UcWebViewConfigPrefs.getInstance().getSsrPageMaxDownloadCount();
        this.snapshotMinBodySize = UcWebViewConfigPrefs.getInstance().getSnapshotMinBodySize();
        this.ssrPageDownloadIntervalMillTime = UcWebViewConfigPrefs.getInstance().getSsrPageDownloadIntervalMillTime();

        // 异步注册 Orange 配置监听
        TaskFactory.forJob(() -> {
            // Runs later on the background queue. Until this job finishes, the getters return the
            // values read from storage in the constructor, not the current Orange values.
            registerOrangeListener();
            return null;
        }).executeOn(WorkQueues.defaultQueue());
    }

    /**
     * Static check that uses only the shared lists, so it gives the same answer for any instance.
     */
    public static boolean isUcCoreSupportedDevice() {
        String deviceModel = Build.MODEL;
        String deviceBrand = Build.BRAND;

        // A device that reports an empty model or brand is treated as supported.
        if (TextUtils.isEmpty(deviceModel) || TextUtils.isEmpty(deviceBrand)) {
            return true;
        } else {
            Logger5.info(TAG, "Device Model:" + deviceModel);
            Logger5.info(TAG, "Device Brand:" + deviceBrand);
            // Build values are lowercased to match the stored entries. For example, Build.MODEL
            // "SM-P610" becomes "sm-p610", which is in deviceModels, so the result is false. A hit
            // in either list is enough.
            if (deviceBrands.contains(deviceBrand.toLowerCase()) || deviceModels.contains(deviceModel.toLowerCase())) {
                Logger5.info(TAG, "this deviceMode or brand do not support uccore");
                return false;
            } else {
                Logger5.info(TAG, "this deviceMode or brand support uccore");
                return true;
            }
        }
    }

    /**
     * Static bridge called by the anonymous listener in registerOrangeListener, which passes its
     * enclosing instance.
     */
    public static void updateConfigFromListener(UcWebViewConfig instance, Map<String, String> configs) {
        instance.updateConfig(configs);
    }

    /**
     * Null or empty input is ignored. Java's split drops trailing empty entries, so "a," adds only
     * "a", but it keeps inner ones, so "a,,b" adds an empty string that no non-empty brand can
     * match.
     */
    public static void addBrands(String brandList) {
        if (!TextUtils.isEmpty(brandList)) {
            String[] brands = brandList.toLowerCase().split(SEPARATOR);

            for (String b : brands) {
                if (b != null) {
                    deviceBrands.add(b.toLowerCase());
                }
            }
        }
    }

    /**
     * Same parsing as addBrands. For example, "OPPO A83,OPPO A83t" appends "oppo a83" and "oppo
     * a83t".
     */
    public static void addModels(String modelList) {
        if (!TextUtils.isEmpty(modelList)) {
            String[] models = modelList.toLowerCase().split(SEPARATOR);

            for (String m : models) {
                if (m != null) {
                    deviceModels.add(m.toLowerCase());
                }
            }
        }
    }

    /**
     * The outer check skips the lock once an instance exists. The inner check stops two threads
     * racing on the first call from both running the constructor, which would queue a second
     * Orange registration.
     */
    public static UcWebViewConfig getInstance() {
        if (_instance == null) {
            synchronized (UcWebViewConfig.class) {
                if (_instance == null) {
                    _instance = new UcWebViewConfig();
                }
            }
        }

        return _instance;
    }

    public boolean isUseSystemWebView() {
        return useSystemWebView;
    }

    public int getDelayAutoLoginTime() {
        return delayAutoLoginTime;
    }

    public int getAsyncInitUcCoreTime() {
        return this.asyncInitUcCoreTime;
    }

    public int getMaxHybridStackCount() {
        return maxHybridStackCount;
    }

    public int getMaxHybridStackCountByLowDevice() {
        return maxHybridStackCountLowDevice;
    }

    public int getSsrPageMaxDownloadCount() {
        return ssrPageMaxDownloadCount;
    }

    public int getSnapshotMinBodySize() {
        return snapshotMinBodySize;
    }

    public int getSsrPageDownloadIntervalMillTime() {
        return ssrPageDownloadIntervalMillTime;
    }

    public int getSsrPageEarlyConfig() {
        return this.ssrPageEarlyConfig;
    }

    /**
     * Keys are handled in this fixed order, and a missing key leaves its field unchanged. Flags
     * accept only "0" or "1", ignoring case; any other value is ignored. Numbers go through
     * Integer.parseInt. A non-numeric value throws there, and the catch below then skips every
     * later key and the commit. Keys already handled stay applied in memory and in
     * UcWebViewConfigPrefs.
     */
    public final void updateConfig(Map<String, String> config) {
        // A null map is only logged: no field, stored value or commit is touched.
        if (config == null) {
            Logger5.info(TAG, "UcWebViewConfig is null");
        } else {
            try {
                // A non-empty model list is appended to the static deviceModels and also replaces
                // the stored string. An empty value clears the stored list for later launches, but
                // entries already appended in this process stay.
                if (config.containsKey(KEY_DEVICE_MODEL_LIST)) {
                    String deviceModels = config.get(KEY_DEVICE_MODEL_LIST);
                    if (!TextUtils.isEmpty(deviceModels)) {
                        Logger5.info(TAG, "deviceModelList: " + deviceModels);
                        addModels(deviceModels);
                        UcWebViewConfigPrefs.getInstance().setDeviceModelList(deviceModels);
                    } else {
                        UcWebViewConfigPrefs.getInstance().setDeviceModelList("");
                    }
                }

                // Same handling as the model list: appended in memory, stored as the raw string,
                // and cleared in storage only when the value is empty.
                if (config.containsKey(KEY_DEVICE_BRAND_LIST)) {
                    String deviceBrands = config.get(KEY_DEVICE_BRAND_LIST);
                    if (!TextUtils.isEmpty(deviceBrands)) {
                        Logger5.info(TAG, "deviceBrandList: " + deviceBrands);
                        addBrands(deviceBrands);
                        UcWebViewConfigPrefs.getInstance().setDeviceBrandList(deviceBrands);
                    } else {
                        UcWebViewConfigPrefs.getInstance().setDeviceBrandList("");
                    }
                }

                if (config.containsKey(KEY_LOAD_UC_CORE)) {
                    String loadUcCoreStr = config.get(KEY_LOAD_UC_CORE);
                    if (!TextUtils.isEmpty(loadUcCoreStr)) {
                        Logger5.info(TAG, "isLoadUcCore: " + loadUcCoreStr);
                        // Storage is written before the field in each flag branch. If a setter
                        // throws, the catch below leaves that field at its old value. For example,
                        // "1" stores true and sets true, while "true" is logged and then dropped.
                        if (loadUcCoreStr.equalsIgnoreCase("0")) {
                            UcWebViewConfigPrefs.getInstance().setLoadUcCore(false);
                            loadUcCore = false;
                        } else if (loadUcCoreStr.equalsIgnoreCase("1")) {
                            UcWebViewConfigPrefs.getInstance().setLoadUcCore(true);
                            loadUcCore = true;
                        }
                    }
                }

                // Same flag pattern as isLoadUcCore: "0" or "1" updates storage and field, and any
                // other non-empty string changes nothing.
                if (config.containsKey(KEY_USE_SYSTEM_WEBVIEW)) {
                    String useSystemWebViewStr = config.get(KEY_USE_SYSTEM_WEBVIEW);
                    if (!TextUtils.isEmpty(useSystemWebViewStr)) {
                        Logger5.info(TAG, "isUseSystemWebView: " + useSystemWebViewStr);
                        if (useSystemWebViewStr.equalsIgnoreCase("0")) {
                            UcWebViewConfigPrefs.getInstance().setUseSystemWebView(false);
                            useSystemWebView = false;
                        } else if (useSystemWebViewStr.equalsIgnoreCase("1")) {
                            UcWebViewConfigPrefs.getInstance().setUseSystemWebView(true);
                            useSystemWebView = true;
                        }
                    }
                }

                if (config.containsKey(KEY_ENABLE_MULTI_PROCESS)) {
                    String enableMultiProcessStr = config.get(KEY_ENABLE_MULTI_PROCESS);
                    if (!TextUtils.isEmpty(enableMultiProcessStr)) {
                        Logger5.info(TAG, "isEnableMultiProcess: " + enableMultiProcessStr);
                        if (enableMultiProcessStr.equalsIgnoreCase("0")) {
                            UcWebViewConfigPrefs.getInstance().setEnableMultiProcess(false);
                            enableMultiProcess = false;
                        } else if (enableMultiProcessStr.equalsIgnoreCase("1")) {
                            UcWebViewConfigPrefs.getInstance().setEnableMultiProcess(true);
                            enableMultiProcess = true;
                        }
                    }
                }

                if (config.containsKey(KEY_ENABLE_GPU_PROCESS)) {
                    String enableGpuProcessStr = config.get(KEY_ENABLE_GPU_PROCESS);
                    if (!TextUtils.isEmpty(enableGpuProcessStr)) {
                        Logger5.info(TAG, "isEnableGPUProcess: " + enableGpuProcessStr);
                        if (enableGpuProcessStr.equalsIgnoreCase("0")) {
                            UcWebViewConfigPrefs.getInstance().setEnableGPUProcess(false);
                            enableGpuProcess = false;
                        } else if (enableGpuProcessStr.equalsIgnoreCase("1")) {
                            UcWebViewConfigPrefs.getInstance().setEnableGPUProcess(true);
                            enableGpuProcess = true;
                        }
                    }
                }

                // Empty values are skipped, so a present but empty key keeps the current delay.
                if (config.containsKey(KEY_ASYNC_INIT_TIME)) {
                    String asyncTimeStr = config.get(KEY_ASYNC_INIT_TIME);
                    if (!TextUtils.isEmpty(asyncTimeStr)) {
                        Logger5.info(TAG, "asyncTime: " + asyncTimeStr);
                        // parseInt accepts a leading sign but not spaces or decimals. "3000"
                        // stores 3000 and "-1" is accepted, while " 3000" or "3.5" throws and ends
                        // the update at this key.
                        int asyncTime = Integer.parseInt(asyncTimeStr);
                        UcWebViewConfigPrefs.getInstance().setAsyncInitUcCoreTime(asyncTime);
                        asyncInitUcCoreTime = asyncTime;
                    }
                }

                if (config.containsKey(KEY_ENABLE_PRE_INIT_PREFETCH)) {
                    String enablePrefetchStr = config.get(KEY_ENABLE_PRE_INIT_PREFETCH);
                    if (!TextUtils.isEmpty(enablePrefetchStr)) {
                        Logger5.info(TAG, "isEnablePreInitPrefetch: " + enablePrefetchStr);
                        if (enablePrefetchStr.equalsIgnoreCase("0")) {
                            UcWebViewConfigPrefs.getInstance().setEnablePreInitEarlyPrefetch(false);
                            enablePreInitEarlyPrefetch = false;
                        } else if (enablePrefetchStr.equalsIgnoreCase("1")) {
                            UcWebViewConfigPrefs.getInstance().setEnablePreInitEarlyPrefetch(true);
                            enablePreInitEarlyPrefetch = true;
                        }
                    }
                }

                // Applies to the normal limit only; the low-device limit has its own key below,
                // and each is updated independently.
                if (config.containsKey(KEY_MAX_HYBRID_STACK_COUNT)) {
                    String maxStackCountStr = config.get(KEY_MAX_HYBRID_STACK_COUNT);
                    if (!TextUtils.isEmpty(maxStackCountStr)) {
                        Logger5.info(TAG, "maxHybridStackCount: " + maxStackCountStr);
                        int maxHybridStackCount = Integer.parseInt(maxStackCountStr);
                        UcWebViewConfigPrefs.getInstance().setMaxHybridStackCount(maxHybridStackCount);
                        this.maxHybridStackCount = maxHybridStackCount;
                    }
                }

                // Parsed the same way as maxHybridStackCount. For example, "2" stores 2 in both
                // storage and the field.
                if (config.containsKey(KEY_MAX_HYBRID_STACK_COUNT_LOW_DEVICE)) {
                    String maxStackCountStr = config.get(KEY_MAX_HYBRID_STACK_COUNT_LOW_DEVICE);
                    if (!TextUtils.isEmpty(maxStackCountStr)) {
                        Logger5.info(TAG, "maxHybridStackCountByLowDevice: " + maxStackCountStr);
                        int maxHybridStackCountLowDevice = Integer.parseInt(maxStackCountStr);
                        UcWebViewConfigPrefs.getInstance().setMaxHybridStackCountByLowDevice(maxHybridStackCountLowDevice);
                        this.maxHybridStackCountLowDevice = maxHybridStackCountLowDevice;
                    }
                }

                // Empty values leave delayAutoLoginTime unchanged, so the value from storage, or
                // an earlier update, stays in force.
                if (config.containsKey(KEY_DELAY_AUTO_LOGIN_TIME)) {
                    String delayAutoLoginStr = config.get(KEY_DELAY_AUTO_LOGIN_TIME);
                    if (!TextUtils.isEmpty(delayAutoLoginStr)) {
                        Logger5.info(TAG, "asyncDelayAutoLoginTime: " + delayAutoLoginStr);
                        int delayAutoLoginTime = Integer.parseInt(delayAutoLoginStr);
                        UcWebViewConfigPrefs.getInstance().setDelayAutoLoginTime(delayAutoLoginTime);
                        this.delayAutoLoginTime = delayAutoLoginTime;
                    }
                }
                // Same flag pattern as the other booleans, with storage written through
                // setEnableZCcacheGray.
                if (config.containsKey(KEY_ENABLE_ZCACHE_GRAY)) {
                    String zCacheGrayStr = config.get(KEY_ENABLE_ZCACHE_GRAY);
                    if (!TextUtils.isEmpty(zCacheGrayStr)) {
                        Logger5.info(TAG, "isZCacheGray: " + zCacheGrayStr);
                        if (zCacheGrayStr.equalsIgnoreCase("0")) {
                            UcWebViewConfigPrefs.getInstance().setEnableZCcacheGray(false);
                            this.enableZCacheGray = false;
                        } else if (zCacheGrayStr.equalsIgnoreCase("1")) {
                            UcWebViewConfigPrefs.getInstance().setEnableZCcacheGray(true);
                            this.enableZCacheGray = true;
                        }
                    }
                }
                // Parsed as a full int rather than a 0/1 flag, so a value such as "2" is stored as
                // 2.
                if (config.containsKey(KEY_SSR_PAGE_EARLY_CONFIG)) {
                    String ssrPageEarlyConfig = config.get(KEY_SSR_PAGE_EARLY_CONFIG);
                    if (!TextUtils.isEmpty(ssrPageEarlyConfig)) {
                        Logger5.info(TAG, "ssrPageEarlyConfig: " + ssrPageEarlyConfig);
                        int pageEarlyConfig = Integer.parseInt(ssrPageEarlyConfig);
                        UcWebViewConfigPrefs.getInstance().setSRPageEarlyConfig(pageEarlyConfig);
                        this.ssrPageEarlyConfig = pageEarlyConfig;
                    }
                }

                // Same flag pattern: only "0" or "1" change the stored value and
                // disableSsrPageSnapshot.
                if (config.containsKey(KEY_DISABLE_SSR_PAGE_SNAPSHOT)) {
                    String disableSSRPageSnapshot = config.get(KEY_DISABLE_SSR_PAGE_SNAPSHOT);
                    if (!TextUtils.isEmpty(disableSSRPageSnapshot)) {
                        Logger5.info(TAG, "disableSSRPageSnapshot: " + disableSSRPageSnapshot);
                        if (disableSSRPageSnapshot.equalsIgnoreCase("0")) {
                            UcWebViewConfigPrefs.getInstance().setDisableSSRPageSnapshot(false);
                            this.disableSsrPageSnapshot = false;
                        } else if (disableSSRPageSnapshot.equalsIgnoreCase("1")) {
                            UcWebViewConfigPrefs.getInstance().setDisableSSRPageSnapshot(true);
                            this.disableSsrPageSnapshot = true;
                        }
                    }
                }

                // Same flag pattern as the other booleans, written through
                // setDisablePreRenderWebView.
                if (config.containsKey(KEY_DISABLE_PRE_RENDER_WEBVIEW)) {
                    String disableWebView = config.get(KEY_DISABLE_PRE_RENDER_WEBVIEW);
                    if (!TextUtils.isEmpty(disableWebView)) {
                        Logger5.info(TAG, "disablePrerenderWebView: " + disableWebView);
                        if (disableWebView.equalsIgnoreCase("0")) {
                            UcWebViewConfigPrefs.getInstance().setDisablePreRenderWebView(false);
                            this.disablePreRenderWebView = false;
                        } else if (disableWebView.equalsIgnoreCase("1")) {
                            UcWebViewConfigPrefs.getInstance().setDisablePreRenderWebView(true);
                            this.disablePreRenderWebView = true;
                        }
                    }
                }
                // Unlike the keys above, there is no empty check. A present key with an empty or
                // null value is still stored and parsed, and the field takes whatever
                // parseWhiteList returns. If that is null or empty, isInSsrWhiteList returns false
                // for every URL.
                if (config.containsKey(KEY_SSR_PAGE_WHITE_LIST)) {
                    String ssrPageWhiteList = config.get(KEY_SSR_PAGE_WHITE_LIST);
                    UcWebViewConfigPrefs.getInstance().setSsrPageWhiteList(ssrPageWhiteList);
                    this.ssrPageWhiteList = UcWebViewConfigPrefs.getInstance().parseWhiteList(ssrPageWhiteList);
                }

                // Handled like the white list: stored without an empty check and parsed with
                // parseDetectList into the field that isInDetectZCacheList reads.
                if (config.containsKey(KEY_SSR_PAGE_DETECT_ZCACHE_LIST)) {
                    String ssrPageDetectZCacheList = config.get(KEY_SSR_PAGE_DETECT_ZCACHE_LIST);
                    UcWebViewConfigPrefs.getInstance().setSsrPageDetectZCacheList(ssrPageDetectZCacheList);
                    this.ssrPageDetectZCacheList = UcWebViewConfigPrefs.getInstance().parseDetectList(ssrPageDetectZCacheList);
                }

                // No bounds are applied, so "0" or a negative number is stored as given.
                if (config.containsKey(KEY_SSR_PAGE_MAX_DOWNLOAD_COUNT)) {
                    String maxDownloadCountStr = config.get(KEY_SSR_PAGE_MAX_DOWNLOAD_COUNT);
                    if (!TextUtils.isEmpty(maxDownloadCountStr)) {
                        Logger5.info(TAG, "maxSSRPageDownloadTaskCount: " + maxDownloadCountStr);
                        int maxDownloadCount = Integer.parseInt(maxDownloadCountStr);
                        UcWebViewConfigPrefs.getInstance().setSsrPageMaxDownloadCount(maxDownloadCount);
                        this.ssrPageMaxDownloadCount = maxDownloadCount;
                    }
                }

                // For example, "10240" stores 10240, while "10k" throws, so this key, the interval
                // key after it and the commit are all skipped.
                if (config.containsKey(KEY_SNAPSHOT_MIN_BODY_SIZE)) {
                    String minSnapshotSizeStr = config.get(KEY_SNAPSHOT_MIN_BODY_SIZE);

                    if (!TextUtils.isEmpty(minSnapshotSizeStr)) {
                        Logger5.info(TAG, "snapshotMinBodySize: " + minSnapshotSizeStr);
                        int minSnapshotSize = Integer.parseInt(minSnapshotSizeStr);
                        UcWebViewConfigPrefs.getInstance().setSnapshotMinBodySize(minSnapshotSize);
                        this.snapshotMinBodySize = minSnapshotSize;
                    }
                }

                // The last key handled, so a parse failure here loses only this key and the
                // commit.
                if (config.containsKey(KEY_SSR_PAGE_DOWNLOAD_INTERVAL)) {
                    String downLoadIntervalTimeStr = config.get(KEY_SSR_PAGE_DOWNLOAD_INTERVAL);

                    if (!TextUtils.isEmpty(downLoadIntervalTimeStr)) {
                        Logger5.info(TAG, "SSRPageDownloadIntervalMillTime: " + downLoadIntervalTimeStr);
                        int downLoadIntervalTime = Integer.parseInt(downLoadIntervalTimeStr);
                        UcWebViewConfigPrefs.getInstance().setSsrPageDownloadIntervalMillTime(downLoadIntervalTime);
                        this.ssrPageDownloadIntervalMillTime = downLoadIntervalTime;
                    }
                }
                UcWebViewConfigPrefs.getInstance().commit();
            } catch (Exception e) {
                // Only the exception text is logged. The method returns normally, so a bad map
                // does not break the listener or registerOrangeListener.
                Logger5.error(TAG, e.toString());
            }
        }
    }

    /**
     * Registers the listener first, then fetches and applies the current snapshot.
     */
    public final void registerOrangeListener() {
        // onConfigUpdate ignores its configs argument and fetches the namespace again from
        // OrangeConfig before calling updateConfig.
        OConfigListener configListener = new OConfigListener() {
            @Override
            public void onConfigUpdate(String namespace, Map<String, String> configs) {
                // Calls for any other namespace do nothing.
                if (TextUtils.equals(UcWebViewConfig.CONFIG_NAME, namespace)) {
                    UcWebViewConfig.updateConfigFromListener(UcWebViewConfig.this, OrangeConfig.getInstance().getConfigs(namespace));
                }

            }
        };
        // Registering before the initial fetch means an update published between the two calls
        // still reaches the listener. In that case the same values may be applied twice, which
        // repeats the field writes and appends the device entries again as duplicates.
        OrangeConfig.getInstance().registerListener(new String[]{CONFIG_NAME}, configListener, false);
        Map<String, String> config = OrangeConfig.getInstance().getConfigs(CONFIG_NAME);
        this.updateConfig(config);
    }

    public boolean isDisablePreRenderWebView() {
        return this.disablePreRenderWebView;
    }

    public boolean isDisableSsrPageSnapshot() {
        return this.disableSsrPageSnapshot;
    }

    public boolean isEnableGpuProcess() {
        return this.enableGpuProcess;
    }

    public boolean isEnableMultiProcess() {
        return this.enableMultiProcess;
    }

    public boolean isEnablePreInitEarlyPrefetch() {
        return this.enablePreInitEarlyPrefetch;
    }

    public boolean isEnableZCacheGray() {
        try {
            return this.enableZCacheGray;
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * A null or empty list gives false, and an entry "*" matches any URL. Otherwise the result is
     * true when url ends with any non-empty entry. For example, with [".html"], "a/b.html" matches
     * but "a/b.html?x=1" does not. A null url throws once a non-empty entry is tested.
     */
    public boolean isInDetectZCacheList(String url) {
        if (this.ssrPageDetectZCacheList != null && this.ssrPageDetectZCacheList.size() > 0) {
            if (this.ssrPageDetectZCacheList.contains("*")) {
                return true;
            } else {
                String suffix = this.ssrPageDetectZCacheList.stream().filter((s) -> {
                    if (TextUtils.isEmpty(s)) {
                        return false;
                    } else {
                        return url.endsWith(s);
                    }
                }).findFirst().orElse(null);
                return suffix != null;
            }
        } else {
            return false;
        }
    }

    /**
     * Same rule as isInDetectZCacheList, applied to ssrPageWhiteList: "*" matches everything,
     * otherwise a suffix match on any non-empty entry, and false when the list is null or empty.
     */
    public boolean isInSsrWhiteList(String url) {
        if (this.ssrPageWhiteList != null && this.ssrPageWhiteList.size() > 0) {
            if (this.ssrPageWhiteList.contains("*")) {
                return true;
            } else {
                String suffix = this.ssrPageWhiteList.stream().filter((s) -> {
                    if (TextUtils.isEmpty(s)) {
                        return false;
                    } else {
                        return url.endsWith(s);
                    }
                }).findFirst().orElse(null);
                return suffix != null;
            }
        } else {
            return false;
        }
    }

    /**
     * When loadUcCore is false, the device check is skipped entirely. The UC core is loaded only
     * when the switch is on and the device is not in either list.
     */
    public boolean isLoadUcCore() {
        try {
            return loadUcCore && isUcCoreSupportedDevice();
        } catch (Throwable e) {
            // If the device check throws, the switch alone decides the result.
            return loadUcCore;
        }
    }
}
