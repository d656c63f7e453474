/*
 * Keeps the limits for preloading downloads and start requests in one object reached through
 * getInstance, seeded from PreloadConfigPrefs when it is constructed. Construction also registers
 * a ConfigUpdateListener, which calls back through applyConfig into updateConfig whenever the
 * config group is pushed. updateConfig writes each recognized key both to the prefs and to the
 * matching field, then records the push's version. Callers read the limits through the getters and
 * use isBizBlackListed and isStartReqTaskWhiteListed to match URLs and business types against the
 * two lists.
 */
package unnamed;

import android.text.TextUtils;

import com.taobao.orange.OConfigListener;
import com.taobao.orange.OrangeConfig;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the preload and start-request limits, seeded from values stored in PreloadConfigPrefs and
 * updated when the dinamic_preload_control group is pushed.
 */
public class PreloadControl {
    public static final String TAG = "InnerControl";
    public static final String DYNAMIC_CONFIG_KEY = "dinamic_preload_control";

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference before the constructor has finished.
     */
    public static volatile PreloadControl instance;

    /**
     * Creates the instance on the first call only; the lock is taken only while it is still null,
     * and the second null check stops two racing callers from each building one and registering
     * two listeners.
     */
    public static PreloadControl getInstance() {
        if (instance == null) {
            synchronized (PreloadControl.class) {
                if (instance == null) {
                    instance = new PreloadControl();
                }
            }
        }
        return instance;
    }

    /**
     * These defaults are replaced in the constructor by whatever PreloadConfigPrefs holds.
     */
    public String configVersion = null;
    public boolean disabled = false;
    /**
     * Replaced with a newly parsed list on each update instead of being edited, and may be null,
     * which the lookup methods treat as matching nothing.
     */
    public CopyOnWriteArrayList<String> bizBlackList = null;
    public int maxDownloadCount = 1;
    public int downloadIntervalMillis = 5000;
    public int downloadStartDelayMillis = 30000;

    public boolean startReqDisabled = false;
    public CopyOnWriteArrayList<String> startReqTaskWhiteList = null;
    public int startReqMaxConsumeCount = 1;
    public int startReqIntervalMillis = 600;
    public int startReqDelayMillis = 12000;

    /**
     * Every field is read from the prefs before the listener is registered, so a push handled
     * after registration is compared against the stored version rather than the null default.
     */
    public PreloadControl() {
        configVersion = PreloadConfigPrefs.getInstance().getVersion();
        disabled = PreloadConfigPrefs.getInstance().isDisable();
        bizBlackList = PreloadConfigPrefs.getInstance().getBizBlackList();
        maxDownloadCount = PreloadConfigPrefs.getInstance().getMaxDownloadCount();
        downloadIntervalMillis = PreloadConfigPrefs.getInstance().getDownloadIntervalMillTime();
        downloadStartDelayMillis = PreloadConfigPrefs.getInstance().getDownloadStartDelayMillTime();

        startReqDisabled = PreloadConfigPrefs.getInstance().isStartReqDisable();
        startReqTaskWhiteList = PreloadConfigPrefs.getInstance().getStartReqTaskWhiteList();
        startReqMaxConsumeCount = PreloadConfigPrefs.getInstance().getStartReqMaxConsumeCount();
        startReqDelayMillis = PreloadConfigPrefs.getInstance().getStartReqDelayMillTime();
        startReqIntervalMillis = PreloadConfigPrefs.getInstance().getStartReqIntervalMillTime();
        registerConfigListener();
    }

    /**
     * Static entry point used by ConfigUpdateListener; it only delegates to updateConfig on the
     * given instance.
     */
    public static void applyConfig(PreloadControl tmp, Map<String, String> configs, Map<String, String> metas) {
        tmp.updateConfig(configs, metas);
    }

    /**
     * Applies a pushed config map only when metas carries a non-empty configVersion that differs
     * from the one last recorded; a null metas or missing version counts as unchanged. Keys absent
     * from configs leave their fields and prefs untouched.
     */
    public final void updateConfig(Map<String, String> configs, Map<String, String> metas) {
        if (configs == null) {
            PreloadLogger.debug(TAG, "DinamicPreloadConfig is null");
            return;
        }

        String configVersion = null;
        if (metas != null) {
            configVersion = metas.get("configVersion");
        }
        // only apply the configs when the remote version differs from the stored one
        if (!TextUtils.isEmpty(configVersion) && !configVersion.equals(this.configVersion)) {
            PreloadLogger.info(TAG, "configVersion is " + configVersion);
            if (!configVersion.equals(this.configVersion)) {
                PreloadLogger.info(TAG, "configVersion changed");
                try {
                    // Only the exact strings 0 and 1 change the flag; an empty value or any other
                    // string leaves both the stored and the in-memory flag as they were.
                    if (configs.containsKey("disable")) {
                        String temp = configs.get("disable");
                        if (!TextUtils.isEmpty(temp)) {
                            PreloadLogger.debug(TAG, "disable: " + temp);
                            if (temp.equalsIgnoreCase("0")) {
                                PreloadConfigPrefs.getInstance().setDisable(false);
                                this.disabled = false;
                            } else if (temp.equalsIgnoreCase("1")) {
                                PreloadConfigPrefs.getInstance().setDisable(true);
                                this.disabled = true;
                            }
                        }
                    }

                    // Unlike the numeric keys, the list is stored and re-parsed even when the
                    // value is empty or null, so such a push replaces the current list with
                    // whatever parseBizBlackList returns for it.
                    if (configs.containsKey("bizBlackList")) {
                        String temp = configs.get("bizBlackList");
                        PreloadConfigPrefs.getInstance().setBizBlackList(temp);
                        this.bizBlackList = PreloadConfigPrefs.getInstance().parseBizBlackList(temp);
                    }

                    // Integer.parseInt throws NumberFormatException for text such as 5s, which
                    // jumps to the catch block and skips every later key; a value like -1 parses
                    // and is stored as is.
                    if (configs.containsKey("maxDownloadCount")) {
                        String temp = configs.get("maxDownloadCount");
                        if (!TextUtils.isEmpty(temp)) {
                            PreloadLogger.debug(TAG, "maxDownloadTaskCount: " + temp);
                            int maxDownloadTaskCount = Integer.parseInt(temp);
                            PreloadConfigPrefs.getInstance().setMaxDownloadCount(maxDownloadTaskCount);
                            this.maxDownloadCount = maxDownloadTaskCount;
                        }
                    }

                    if (configs.containsKey("downloadIntervalMillTime")) {
                        String temp = configs.get("downloadIntervalMillTime");
                        if (!TextUtils.isEmpty(temp)) {
                            PreloadLogger.debug(TAG, "downloadIntervalMillTime: " + temp);
                            int downloadIntervalMillTime = Integer.parseInt(temp);
                            PreloadConfigPrefs.getInstance().setDownloadIntervalMillTime(downloadIntervalMillTime);
                            this.downloadIntervalMillis = downloadIntervalMillTime;
                        }
                    }

                    if (configs.containsKey("downloadStartDelayMillTime")) {
                        String temp = configs.get("downloadStartDelayMillTime");
                        if (!TextUtils.isEmpty(temp)) {
                            PreloadLogger.debug(TAG, "downloadStartDelayMillTime: " + temp);
                            int downloadStartDelayMillTime = Integer.parseInt(temp);
                            PreloadConfigPrefs.getInstance().setDownloadStartDelayMillTime(downloadStartDelayMillTime);
                            this.downloadStartDelayMillis = downloadStartDelayMillTime;
                        }
                    }

                    // Same 0 and 1 rule as the disable key, applied to the start-request flag.
                    if (configs.containsKey("start_req_disable")) {
                        String temp = configs.get("start_req_disable");
                        if (!TextUtils.isEmpty(temp)) {
                            PreloadLogger.debug(TAG, "startReqDisable: " + temp);
                            if (temp.equalsIgnoreCase("0")) {
                                PreloadConfigPrefs.getInstance().setStartReqDisable(false);
                                this.startReqDisabled = false;
                            } else if (temp.equalsIgnoreCase("1")) {
                                PreloadConfigPrefs.getInstance().setStartReqDisable(true);
                                this.startReqDisabled = true;
                            }
                        }
                    }

                    // Like bizBlackList, stored and re-parsed even when the value is empty.
                    if (configs.containsKey("start_req_task_white_list")) {
                        String temp = configs.get("start_req_task_white_list");
                        PreloadConfigPrefs.getInstance().setStartReqTaskWhiteList(temp);
                        this.startReqTaskWhiteList = PreloadConfigPrefs.getInstance().parseTaskWhiteList(temp);
                    }

                    if (configs.containsKey("start_req_max_consume_count")) {
                        String temp = configs.get("start_req_max_consume_count");
                        if (!TextUtils.isEmpty(temp)) {
                            PreloadLogger.debug(TAG, "maxStartReqMaxConsumeCount: " + temp);
                            int maxCount = Integer.parseInt(temp);
                            PreloadConfigPrefs.getInstance().setStartReqMaxConsumeCount(maxCount);
                            this.startReqMaxConsumeCount = maxCount;
                        }
                    }

                    // The start-request interval and delay follow the same parse, store and assign
                    // order as the download timings.
                    if (configs.containsKey("start_req_interval_mill_time")) {
                        String temp = configs.get("start_req_interval_mill_time");
                        if (!TextUtils.isEmpty(temp)) {
                            PreloadLogger.debug(TAG, "startReqIntervalMillTime: " + temp);
                            int time = Integer.parseInt(temp);
                            PreloadConfigPrefs.getInstance().setStartReqIntervalMillTime(time);
                            this.startReqIntervalMillis = time;
                        }
                    }

                    if (configs.containsKey("start_req_delay_mill_time")) {
                        String temp = configs.get("start_req_delay_mill_time");
                        if (!TextUtils.isEmpty(temp)) {
                            PreloadLogger.debug(TAG, "startReqDelayMillTime: " + temp);
                            int time = Integer.parseInt(temp);
                            PreloadConfigPrefs.getInstance().setStartReqDelayMillTime(time);
                            this.startReqDelayMillis = time;
                        }
                    }
                    // Only reached when every present key parsed without an exception, so the
                    // version is recorded only then and a push that threw can be applied again.
                    PreloadConfigPrefs.getInstance().setVersion(configVersion);
                    this.configVersion = configVersion;
                    PreloadConfigPrefs.getInstance().apply();
                } catch (Exception e) {
                    PreloadLogger.error(TAG, e.toString());
                }
                return;
            } else {
                PreloadLogger.info(TAG, "configVersion not changed");
                return;
            }
        } else {
            // Reached for a null or empty version as well as for one equal to the stored version.
            PreloadLogger.info(TAG, "configVersion not changed");
        }
    }

    /**
     * Registers for the single DYNAMIC_CONFIG_KEY group with a fresh ConfigUpdateListener bound to
     * this instance, so each constructed PreloadControl gets its own listener.
     */
    public final void registerConfigListener() {
        OConfigListener orangeConfigListener = new ConfigUpdateListener(this);
        OrangeConfig.getInstance().registerListener(new String[]{DYNAMIC_CONFIG_KEY}, orangeConfigListener, false);
    }

    public boolean isDisabled() {
        return this.disabled;
    }

    /**
     * Matches by suffix: a wildcard entry * blocks every URL, otherwise any non-empty entry that
     * requestUrl ends with blocks it, so an entry .mp4 matches a/b.mp4 but not a/b.mp4?x=1. A null
     * or empty list blocks nothing; a null requestUrl throws NullPointerException once a non-empty
     * entry is tested.
     */
    public boolean isBizBlackListed(String requestUrl) {
        if (bizBlackList == null || bizBlackList.size() <= 0 ) {
            return false;
        }
        if (bizBlackList.contains("*")) {
            return true;
        }
        String find = bizBlackList.stream().filter(bz->{
            if (TextUtils.isEmpty(bz)) {
                return false;
            }
            return requestUrl.endsWith(bz);
        }).findFirst().orElse(null);
        return find != null;
    }

    /**
     * Same suffix and wildcard rules as isBizBlackListed, applied to the business type: entry feed
     * matches homefeed, and a null or empty list allows none.
     */
    public boolean isStartReqTaskWhiteListed(String bizType) {
        if (startReqTaskWhiteList == null || startReqTaskWhiteList.size() <= 0) {
            return false;
        }
        if (startReqTaskWhiteList.contains("*")) {
            return true;
        }
        String find = startReqTaskWhiteList.stream().filter(bz -> {
            if (TextUtils.isEmpty(bz)) {
                return false;
            }
            return bizType.endsWith(bz);
        }).findFirst().orElse(null);
        return find != null;
    }

    public boolean isStartReqDisabled() {
        return this.startReqDisabled;
    }

    public int getMaxDownloadCount() {
        return this.maxDownloadCount;
    }

    public int getDownloadIntervalMillis() {
        return this.downloadIntervalMillis;
    }

    public int getDownloadStartDelayMillis() {
        return this.downloadStartDelayMillis;
    }

    public int getStartReqDelayMillis() {
        return this.startReqDelayMillis;
    }

    public int getStartReqIntervalMillis() {
        return this.startReqIntervalMillis;
    }

    public int getStartReqMaxConsumeCount() {
        return this.startReqMaxConsumeCount;
    }
}
