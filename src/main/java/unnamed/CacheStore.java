package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * A small on-device cache of JSON values by key (e.g. the countries that support SMS sign-in),
 * kept in the application's preferences.
 */
public final class CacheStore {
    private static final String NAME = "member_cache_store";

    private CacheStore() {
    }

    private static SharedPreferences prefs() {
        return SourcingBase.getInstance().getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void put(String key, String json) {
        prefs().edit().putString(key, json).apply();
    }

    /** The list stored under key, or null when none is stored or it is not a JSON array of the type. */
    public static <T> ArrayList<T> getList(String key, Class<T> type) {
        String json = prefs().getString(key, null);
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            List<T> list = JSON.parseArray(json, type);
            return list == null ? null : new ArrayList<>(list);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
