/*
 * Holds the home-page feature switches as a lazily created singleton. Construction loads the
 * persisted version and every flag from HomeSwitchStore, then registers a HomeConfigListener for
 * the CONFIG_KEY namespace. The listener calls applyConfig from a background queue on each update.
 * When the update carries a non-empty version that differs from the current one, all seven flags
 * are re-parsed from the namespace's configs and written back to the store; otherwise nothing
 * changes. Getters return the in-memory values, two of them logging first.
 */
package unnamed;

import android.text.TextUtils;

import com.taobao.orange.OrangeConfig;

import java.util.Map;

/**
 * 首页开关配置类
 */
public class HomeSwitchConfig {

    /**
     * Namespace the listener is registered for and the only one HomeConfigListener passes on.
     */
    public static final String CONFIG_KEY = "accioHomeConfig";
    public static final String TAG = "AccioHomeSwitch";

    /**
     * 是否开启深度搜索
     */
    private boolean deepSearchEnabled = true;

    /**
     * 是否开启相册
     */
    private boolean albumEnabled = true;

    /**
     * 首页自动搜图
     */
    private boolean autoSearchEnabled = true;
    private boolean ssrEnabled = false;

    /**
     * 首页搜图开关
     */
    private boolean productSearchEnabled = true;

    /**
     * 首页 business research 开关
     */
    private boolean businessResearchEnabled = true;

    private boolean tabChangeRefreshFeeds = false;


    /**
     * Initialized before the constructor body runs; applyConfig compares incoming versions against
     * it and updates it together with the stored copy.
     */
    private String configVersion = HomeSwitchStore.getInstance().getConfigVersion();

    /**
     * The holder class is initialized on the first getInstance call, so the store is read and the
     * listener registered then, and only once.
     */
    private static class InstanceHolder {
        private static final HomeSwitchConfig INSTANCE = new HomeSwitchConfig();
        public static HomeSwitchConfig getInstance(){
            return INSTANCE;
        }
    }

    /**
     * Every initializer default above is overwritten here by the stored value.
     */
    private HomeSwitchConfig() {
        deepSearchEnabled = HomeSwitchStore.getInstance().isDeepSearchEnabled();
        albumEnabled = HomeSwitchStore.getInstance().isAlbumEnabled();
        ssrEnabled = HomeSwitchStore.getInstance().isSsrEnabled();
        tabChangeRefreshFeeds = HomeSwitchStore.getInstance().isTabChangeRefreshFeeds();
        autoSearchEnabled = HomeSwitchStore.getInstance().isAutoSearchEnabled();
        productSearchEnabled = HomeSwitchStore.getInstance().isProductSearchEnabled();
        businessResearchEnabled = HomeSwitchStore.getInstance().isBusinessResearchEnabled();
        // 注册配置监听器
        registerConfigListener();
    }

    public static HomeSwitchConfig getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * 注册配置监听器
     */
    private void registerConfigListener() {
        HomeConfigListener listener = new HomeConfigListener(this);
        OrangeConfig.getInstance().registerListener(new String[]{CONFIG_KEY}, listener, false);
    }

    /**
     * 应用配置
     */
    protected void applyConfig(Map<String, String> configMap, Map<String, String> dataMap) {
        // configMap is the full namespace map fetched by the listener; dataMap is the update
        // payload and is read only for configVersion.
        if (configMap == null) {
            Logger5.info(TAG, "config is null");
            return;
        }
        String configVersion = dataMap != null ? dataMap.get("configVersion") : null;
        // Example: with current version "3", an update whose configVersion is "4" re-parses every
        // flag; "3", an empty or missing version, or a null dataMap falls through to the "not
        // changed" log and keeps all flags.
        if(!TextUtils.isEmpty(configVersion) && !configVersion.equals(this.configVersion)){
            Logger5.debug(TAG, "configVersion is " + configVersion);
            //更新configVersion
            if (!configVersion.equals(this.configVersion)){
                Logger5.debug(TAG, "configVersion changed");
                HomeSwitchStore.getInstance().setConfigVersion(configVersion);
                this.configVersion = configVersion;
                // If anything in this block throws, the remaining flags and the save are skipped
                // and the error is only logged; the version assignments above have already
                // happened.
                try {
                    // Each flag is replaced rather than merged: a key missing from the new
                    // configMap turns that feature off even if it was stored as true.
                    deepSearchEnabled = parseFlag(configMap, "isDeepSearchEnable");
                    HomeSwitchStore.getInstance().setDeepSearchEnabled(deepSearchEnabled);
                    albumEnabled = parseFlag(configMap, "isAlbumEnable");
                    HomeSwitchStore.getInstance().setAlbumEnabled(albumEnabled);
                    ssrEnabled = parseFlag(configMap, "isSSREnable");
                    HomeSwitchStore.getInstance().setSsrEnabled(ssrEnabled);
                    tabChangeRefreshFeeds = parseFlag(configMap, "tab_change_refresh_feeds");
                    HomeSwitchStore.getInstance().setTabChangeRefreshFeeds(tabChangeRefreshFeeds);
                    autoSearchEnabled = parseFlag(configMap, "isAutoSearchEnable");
                    HomeSwitchStore.getInstance().setAutoSearchEnabled(autoSearchEnabled);
                    productSearchEnabled = parseFlag(configMap, "isProductSearchEnable");
                    HomeSwitchStore.getInstance().setProductSearchEnabled(productSearchEnabled);
                    businessResearchEnabled = parseFlag(configMap, "isBusinessResearchEnable");
                    HomeSwitchStore.getInstance().setBusinessResearchEnabled(businessResearchEnabled);
                    HomeSwitchStore.getInstance().save();
                } catch (Exception e) {
                    Logger5.error(TAG, e.toString());
                }
                return;
            }
        }
        Logger5.debug(TAG, "configVersion not changed");


    }


    /**
     * 解析开关标志
     */
    private boolean parseFlag(Map<String, String> configMap, String key) {
        // Only the value "1" yields true; a missing key, a null or empty value, or values such as
        // "true" or "0" yield false.
        if (configMap.containsKey(key)) {
            String value = configMap.get(key);
            if (!TextUtils.isEmpty(value)) {
                Logger5.info(TAG, key + ": " + value);
                return value.equalsIgnoreCase("1");
            }
        }
        return false;
    }


    /**
     * 是否开启深度搜索
     */
    public boolean isDeepSearchEnabled() {
        // Logs on every call, as isAlbumEnabled does.
        Logger5.debug(TAG, "isDeepSearchEnable: " + deepSearchEnabled);
        return deepSearchEnabled;
    }

    /**
     * 是否开启album
     */
    public boolean isAlbumEnabled() {
        Logger5.debug(TAG, "isAlbumEnable: " + albumEnabled);
        return albumEnabled;
    }

    /**
     * SSR 是否打开
     */
    public boolean isSsrEnabled() {
        return ssrEnabled;
    }

    /**
     * tab 切换刷新feeds 是否打开
     */
    public boolean isTabChangeRefreshFeeds() {
        return tabChangeRefreshFeeds;
    }

    /**
     * 首页自动搜图 是否打开
     */
    public boolean isAutoSearchEnabled() {
        return autoSearchEnabled;
    }

    /**
     * 首页产品搜图 是否打开
     */
    public boolean isProductSearchEnabled() {
        return productSearchEnabled;
    }

    /**
     * 首页 business research 是否打开
     */
    public boolean isBusinessResearchEnabled() {
        return businessResearchEnabled;
    }
}
