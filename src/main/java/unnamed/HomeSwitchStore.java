/*
 * Keeps one process-wide copy of the home switches in memory, loaded once from a private
 * preferences file. getInstance builds the copy lazily from the application context, with
 * double-checked locking. Getters and setters touch only the fields. save writes every field in
 * one edit, so a set that is never followed by save is lost at restart. Callers set all the values
 * from a config first, then call save once.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.android.sourcingbase.SourcingBase;

/**
 * The home screen's feature switches as last received from remote config, kept on disk so the
 * next start begins with them. Setters change memory only; save() writes them all. Before any
 * config arrives the switches have the home screen's defaults.
 */
public class HomeSwitchStore {
    private static final String PREFS = "accio_home_switch";
    /**
     * volatile lets the unlocked first check in getInstance see the fully built instance.
     */
    private static volatile HomeSwitchStore instance;

    private final SharedPreferences prefs;
    /**
     * Stays null until a version is set, and after a restart it stays null unless that version was
     * saved.
     */
    private String configVersion;
    private boolean deepSearchEnabled;
    private boolean albumEnabled;
    private boolean ssrEnabled;
    private boolean tabChangeRefreshFeeds;
    private boolean autoSearchEnabled;
    private boolean productSearchEnabled;
    private boolean businessResearchEnabled;

    /**
     * Values that were never saved fall back to defaults. Deep search, album, auto search, product
     * search and business research default to on. SSR and refreshing feeds on tab change default
     * to off.
     */
    private HomeSwitchStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        configVersion = prefs.getString("configVersion", null);
        deepSearchEnabled = prefs.getBoolean("deepSearchEnabled", true);
        albumEnabled = prefs.getBoolean("albumEnabled", true);
        ssrEnabled = prefs.getBoolean("ssrEnabled", false);
        tabChangeRefreshFeeds = prefs.getBoolean("tabChangeRefreshFeeds", false);
        autoSearchEnabled = prefs.getBoolean("autoSearchEnabled", true);
        productSearchEnabled = prefs.getBoolean("productSearchEnabled", true);
        businessResearchEnabled = prefs.getBoolean("businessResearchEnabled", true);
    }

    public static HomeSwitchStore getInstance() {
        if (instance == null) {
            synchronized (HomeSwitchStore.class) {
                // The second check stops two threads that both saw null from each building a
                // store.
                if (instance == null) {
                    // Uses the application context, so the singleton holds no activity.
                    instance = new HomeSwitchStore(SourcingBase.getInstance().getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * apply writes to disk asynchronously. The in-memory fields already hold the new values, so
     * reads right after save are current.
     */
    public void save() {
        prefs.edit()
                .putString("configVersion", configVersion)
                .putBoolean("deepSearchEnabled", deepSearchEnabled)
                .putBoolean("albumEnabled", albumEnabled)
                .putBoolean("ssrEnabled", ssrEnabled)
                .putBoolean("tabChangeRefreshFeeds", tabChangeRefreshFeeds)
                .putBoolean("autoSearchEnabled", autoSearchEnabled)
                .putBoolean("productSearchEnabled", productSearchEnabled)
                .putBoolean("businessResearchEnabled", businessResearchEnabled)
                .apply();
    }

    public String getConfigVersion() {
        return configVersion;
    }

    /**
     * Changes memory only. A restart brings back the last saved version unless save runs first.
     */
    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public boolean isDeepSearchEnabled() {
        return deepSearchEnabled;
    }

    public void setDeepSearchEnabled(boolean enabled) {
        deepSearchEnabled = enabled;
    }

    public boolean isAlbumEnabled() {
        return albumEnabled;
    }

    public void setAlbumEnabled(boolean enabled) {
        albumEnabled = enabled;
    }

    public boolean isSsrEnabled() {
        return ssrEnabled;
    }

    public void setSsrEnabled(boolean enabled) {
        ssrEnabled = enabled;
    }

    public boolean isTabChangeRefreshFeeds() {
        return tabChangeRefreshFeeds;
    }

    public void setTabChangeRefreshFeeds(boolean enabled) {
        tabChangeRefreshFeeds = enabled;
    }

    public boolean isAutoSearchEnabled() {
        return autoSearchEnabled;
    }

    public void setAutoSearchEnabled(boolean enabled) {
        autoSearchEnabled = enabled;
    }

    public boolean isProductSearchEnabled() {
        return productSearchEnabled;
    }

    public void setProductSearchEnabled(boolean enabled) {
        productSearchEnabled = enabled;
    }

    public boolean isBusinessResearchEnabled() {
        return businessResearchEnabled;
    }

    public void setBusinessResearchEnabled(boolean enabled) {
        businessResearchEnabled = enabled;
    }
}
