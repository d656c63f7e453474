// Stand-in for the Agoo push SDK registration: aliases (the user ids push is addressed to) are
// kept per app in the app's preferences; with no push server, each change succeeds locally.
package com.taobao.agoo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class TaobaoRegister {

    private static final String PREFS = "agoo_stand_in";
    private static final String KEY_ALIASES = "aliases";

    private static volatile String sConfigTag = "default";

    public static void setAccsConfigTag(Context context, String tag) {
        sConfigTag = tag;
    }

    /**
     * Registers the device for push on the ACCS client of the tag. Without a push server the
     * device token is made here once per app and kept; a missing app key fails.
     */
    public static void register(Context context, String tag, String appKey, String ttid, String channel, IRegister callback) {
        if (appKey == null || appKey.length() == 0) {
            if (callback != null) {
                callback.onFailure("-2", "appkey is empty");
            }
            return;
        }
        String token = prefs(context).getString("deviceToken", null);
        if (token == null) {
            token = java.util.UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("deviceToken", token).apply();
        }
        if (callback != null) {
            callback.onSuccess(token);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static synchronized void change(Context context, String alias, boolean add, ICallback callback) {
        Set<String> aliases = new HashSet<>(prefs(context).getStringSet(KEY_ALIASES, new HashSet<String>()));
        if (alias == null) {
            aliases.clear();
        } else if (add) {
            aliases.add(alias);
        } else {
            aliases.remove(alias);
        }
        prefs(context).edit().putStringSet(KEY_ALIASES, aliases).apply();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public static void setAlias(Context context, String alias, ICallback callback) {
        if (alias == null || alias.length() == 0) {
            if (callback != null) {
                callback.onFailure("-1", "alias is empty");
            }
            return;
        }
        change(context, alias, true, callback);
    }

    public static void removeAlias(Context context, String alias, ICallback callback) {
        if (alias == null || alias.length() == 0) {
            if (callback != null) {
                callback.onFailure("-1", "alias is empty");
            }
            return;
        }
        change(context, alias, false, callback);
    }

    public static void removeAllAlias(Context context, ICallback callback) {
        change(context, null, false, callback);
    }
}
