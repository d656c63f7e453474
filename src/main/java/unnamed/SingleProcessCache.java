/*
 * Stores A/B test config strings by test key in a private SharedPreferences file, with a HashMap
 * copy loaded from that file at construction. Writes and removals update both the map and the
 * preferences, the latter saved asynchronously via apply. Reads prefer the map and fall back to
 * the preferences. The map is a plain HashMap with no locking.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.icbu.abtest.cache.ICache;

import java.util.HashMap;
import java.util.Map;

public class SingleProcessCache implements ICache {

    public static final String prefsName = "DATAPHANT_ABTEST_SDK_SINGLE";

    public final Map<String, String> memoryCache = new HashMap<String, String>();

    public final SharedPreferences prefs;

    public SingleProcessCache(Context context) {
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        try {
            // Copies every stored entry into memory; if this raises ClassCastException the raw
            // contents are logged and construction continues.
            memoryCache.putAll((Map<String, String>) prefs.getAll());
        }catch (ClassCastException e){
            AbLog.error("ABTEST_SDK_ERROR_TAG", "error when cast map with raw data:" + prefs.getAll().toString());
        }
    }

    @Override
    public int cacheExpConfig(String testKey, String configJson) {
        AbLog.debug("ABTEST_SDK_COMMON_TAG", "singleProcessCache cache ExpConfig with testKey:" + testKey + "\n configJson:" + configJson);
        // Returns 2 and writes nothing when the same value is already cached, otherwise writes
        // both stores and returns 1; a null configJson throws NullPointerException here.
        if (memoryCache.containsKey(testKey) && configJson.equals(memoryCache.get(testKey))) {
            return 2;
        }
        memoryCache.put(testKey, configJson);
        prefs.edit().putString(testKey, configJson).apply();
        return 1;
    }

    @Override
    public int removeExpConfig(String testKey) {
        memoryCache.remove(testKey);
        prefs.edit().remove(testKey).apply();
        // Returns 1 whether or not the key existed.
        return 1;
    }

    @Override
    public void clearAll() {
        AbLog.debug("ABTEST_SDK_COMMON_TAG", "clear all singleProcess cache data");
        memoryCache.clear();
        prefs.edit().clear().apply();
    }

    @Override
    public String getExpConfig(String testKey) {
        if (memoryCache.containsKey(testKey)) {
            return memoryCache.get(testKey);
        }
        // Falls back to preferences, returning null when the key is absent there too.
        return prefs.getString(testKey, null);
    }

    @Override
    public boolean hasKey(String testKey) {
        return memoryCache.containsKey(testKey) || prefs.contains(testKey);
    }
}
