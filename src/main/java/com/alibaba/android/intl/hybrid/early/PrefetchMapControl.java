/*
 * Holds the page-to-prefetch mapping read from the Orange config namespace "prefetch_map", and
 * answers lookups by page key and by API name. The config is a JSON object whose keys are page
 * keys and whose values may hold a "data" object with an "apiName". init() loads the current value
 * on a background queue, registers for updates, and then applies it. Each update replaces both the
 * map and the derived API whitelist. Every read and write of that shared state holds the class
 * lock, so readers never see the map and whitelist from different updates.
 */
package com.alibaba.android.intl.hybrid.early;

import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.orange.OConfigListener;
import com.taobao.orange.OrangeConfig;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import unnamed.ExecutorRegistry;
import unnamed.Logger5;

public class PrefetchMapControl {
    public static final String TAG = "PrefetchMapControl";
    private static final String NAME_SPACE = "prefetch_map";
    private static PrefetchMapControl mInstance;
    private static final String MOCK_PREFETCH = "{\"air.alibaba.com/app/alimsc/private-marketing_v1/pages/feeds-list_v1/index.html\":{\"data\":{\"apiName\":\"mtop.icbu.buyer.gateway\",\"params\":{\"imageAreaScaleType\":\"16x9\",\"type\":\"1\",\"pageSize\":12,\"modelId\":\"944\",\"poolId\":\"phc_902053229\",\"endpoint\":\"app\",\"pageNo\":1,\"lastIndex\":null,\"feedsIds\":\"$feedsIds$\",\"path\":\"^https?:?\\/\\/[^/\\?#]+\\.*alibaba\\.com[?#/].*alimsc\\/([^/?#].*)\\/pages([?#/].*)?$\"},\"isAuth\":0,\"apiVersion\":\"1.0\"}}}";
    /**
     * API names gathered from every entry's data.apiName; it is rebuilt on each config update and
     * is null until the first non-empty config arrives.
     */
    private Set<String> mPrefetchApiWhiteList = null;
    /**
     * The whole parsed config, keyed by page key (a "prefetchKey" URL parameter, or host plus
     * path); it is null when unset or cleared.
     */
    private JSONObject mPrefetchMap = null;

    private PrefetchMapControl() {
    }

    /**
     * Resets both fields together, so lookups return null and the whitelist check returns false.
     */
    private void clearConfig() {
        synchronized (PrefetchMapControl.class) {
            mPrefetchMap = null;
            mPrefetchApiWhiteList = null;
        }
    }

    public static PrefetchMapControl getInstance() {
        if (mInstance == null) {
            synchronized (PrefetchMapControl.class) {
                if (mInstance == null) {
                    mInstance = new PrefetchMapControl();
                }
            }
        }
        return mInstance;
    }

    /**
     * An empty or null config string clears the state rather than keeping the old mapping. Parse
     * or update exceptions are logged and not rethrown.
     */
    private void handleConfig(String str) {
        if (TextUtils.isEmpty(str)) {
            Logger5.info(TAG, "Prefetch Map is Null");
            clearConfig();
            return;
        }
        try {
            Logger5.info(TAG, "update prefetch map from orange: " + str);
            updateConfig(JSON.parseObject(str));
        } catch (Exception e2) {
            Logger5.error(TAG, e2.toString());
        }
    }

    /**
     * Registers the listener before applying the value read first, so an update that arrives
     * during setup is still delivered to handleConfig.
     */
    private void initConfig() {
        String str = OrangeConfig.getInstance().getCustomConfig(NAME_SPACE, "");
        OConfigListener oConfigListener = new OConfigListener() {

            @Override // com.taobao.orange.OConfigListener
            public void onConfigUpdate(String str, Map<String, String> map) {
                // The listener ignores other namespaces and re-reads the config itself instead of
                // using the passed map.
                if (TextUtils.equals(PrefetchMapControl.NAME_SPACE, str)) {
                    PrefetchMapControl.this.handleConfig(OrangeConfig.getInstance().getCustomConfig(str, ""));
                }
            }
        };
        OrangeConfig.getInstance().registerListener(new String[]{NAME_SPACE}, oConfigListener, false);
        handleConfig(str);
    }

    /**
     * Example: {"k":{"data":{"apiName":"a.b"}}} yields a whitelist of {"a.b"}. Entries without
     * "data", or whose data has no "apiName", add nothing.
     */
    private void updateConfig(JSONObject jSONObject) {
        synchronized (PrefetchMapControl.class) {
            this.mPrefetchMap = jSONObject;
            HashSet hashSet = new HashSet();
            Iterator<String> it = jSONObject.keySet().iterator();
            while (it.hasNext()) {
                JSONObject jSONObject2 = jSONObject.getJSONObject(it.next());
                if (jSONObject2.containsKey("data")) {
                    JSONObject jSONObject3 = jSONObject2.getJSONObject("data");
                    if (jSONObject3.containsKey("apiName")) {
                        hashSet.add(jSONObject3.getString("apiName"));
                    }
                }
            }
            this.mPrefetchApiWhiteList = hashSet;
        }
    }

    /**
     * Returns null for an empty key, before any config is loaded, or when the key has no entry;
     * otherwise it returns that entry's object.
     */
    public JSONObject getPrefetchConfig(String str) {
        synchronized (PrefetchMapControl.class) {
            if (TextUtils.isEmpty(str) || this.mPrefetchMap == null || !this.mPrefetchMap.containsKey(str)) {
                return null;
            }
            return this.mPrefetchMap.getJSONObject(str);
        }
    }

    /**
     * Runs initConfig off the calling thread on the default executor queue.
     */
    public void init() {
        TaskFactory.forJob(() -> {
            initConfig();
            return null;
        }).fireOn(ExecutorRegistry.getDefaultQueue());
    }

    /**
     * Returns false until a config with at least one apiName has been applied, and for an empty
     * name.
     */
    public boolean isInPrefetchApiWhiteList(String str) {
        synchronized (PrefetchMapControl.class) {
            if (TextUtils.isEmpty(str)) {
                return false;
            }
            if (this.mPrefetchApiWhiteList == null) {
                return false;
            }
            if (this.mPrefetchApiWhiteList.isEmpty()) {
                return false;
            }
            return this.mPrefetchApiWhiteList.contains(str);
        }
    }
}
