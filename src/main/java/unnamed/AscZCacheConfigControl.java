/*
 * Holds the latest zcache_gray string from Orange config in a lazily created singleton and passes
 * each non-empty value to one registered listener. start queues registerOrangeListener as a
 * background job. That job reads the current value, subscribes to later updates, and sends both
 * through handleConfig. handleConfig stores or clears the shared string under a class-wide lock.
 */
package unnamed;

import android.alibaba.support.hybird.zcache.AscZCacheConfigListener;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import com.taobao.orange.OConfigListener;
import com.taobao.orange.OrangeConfig;

import java.util.Map;

public class AscZCacheConfigControl {
    /**
     * Last non-empty config received. It is null until the first one arrives and again after an
     * empty update.
     */
    public String config;
    public AscZCacheConfigListener listener;

    public static final String GRAY_CONFIG_KEY = "zcache_gray";

    public static final String TAG = "AscZCacheConfigControl";

    public static AscZCacheConfigControl instance;

    public static AscZCacheConfigControl getInstance() {
        if (instance == null) {
            synchronized (AscZCacheConfigControl.class) {
                if (instance == null) {
                    instance = new AscZCacheConfigControl();
                }
            }
        }
        return instance;
    }

    public AscZCacheConfigControl() {
        config = null;
    }

    /**
     * Each accessor locks on the class object, which is the same monitor getInstance uses.
     */
    public final void clearConfig() {
        synchronized (AscZCacheConfigControl.class) {
            config = null;
        }
    }

    public final void setConfig(String config) {
        synchronized (AscZCacheConfigControl.class) {
            this.config = config;
        }
    }

    public String getConfig() {
        synchronized (AscZCacheConfigControl.class) {
            return this.config;
        }
    }

    public final void handleConfig(String newConfig, String source) {
        AppLog.info(TAG, "handler ZCacheConfig " + source);
        // Null or empty input clears the stored config and returns without calling the listener,
        // so the listener only sees non-empty values.
        if (TextUtils.isEmpty(newConfig)) {
            AppLog.info(TAG, "ZCacheConfig is Null");
            clearConfig();
            return;
        }
        try {
            AppLog.info(TAG, "update ZCacheConfig from orange: " + newConfig);
            setConfig(newConfig);

            if (null != listener) {
                // The field is passed rather than newConfig, and any exception the listener throws
                // is caught and logged below.
                listener.onZCacheConfigUpdate(config);
            }
        } catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
    }

    public void start() {
        TaskFactory.forJob(() -> {
            registerOrangeListener();
            return null;
        }).execute(DefaultQueue.getInstance());
    }

    public final void registerOrangeListener() {
        // The value is read before registering so that the startup value can be handled once the
        // listener is in place.
        String initConfig = OrangeConfig.getInstance().getCustomConfig("zcache_gray", "");
        OConfigListener configListener = new OConfigListener() {
            @Override
            public void onConfigUpdate(String group, Map<String, String> configMap) {
                if (TextUtils.equals(GRAY_CONFIG_KEY, group)) {
                    // The value is re-read from OrangeConfig instead of taken from configMap, and
                    // other groups are ignored.
                    handleConfig(OrangeConfig.getInstance().getCustomConfig(group, ""), "onConfigUpdate");
                }
            }
        };

        /**register orange config*/
        OrangeConfig.getInstance().registerListener(new String[]{"zcache_gray"}, configListener, false);

        /**init config handler*/
        handleConfig(initConfig, "onStartUp");
    }

    public void setListener(AscZCacheConfigListener listener) {
        this.listener = listener;
    }
}
