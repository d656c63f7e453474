/*
 * Stores the signed-in account as one JSON string under a single key in a private preferences
 * file, read and written with fastjson. Every public method opens the file first through
 * initCache, so they work in any call order.
 */
package unnamed;

import android.alibaba.member.sdk.cache.IAccountCache;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;

/**
 * Keeps the signed-in account in the app's preferences, as JSON, so it survives a restart.
 */
public class MemberAccountCache implements IAccountCache {

    private static final String FILE = "member_account_cache";
    private static final String KEY = "account";

    /**
     * Opened lazily on first use from the application context held by SourcingBase.
     */
    private SharedPreferences prefs;

    @Override
    public void initCache() {
        if (prefs == null) {
            prefs = SourcingBase.getInstance().getApplicationContext()
                    .getSharedPreferences(FILE, Context.MODE_PRIVATE);
        }
    }

    @Override
    public AccountInfo getAccountInfoFromCache() {
        initCache();
        String json = prefs.getString(KEY, null);
        // A missing or empty entry gives null rather than an empty account.
        return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, AccountInfo.class);
    }

    @Override
    public void saveAccountInfoToCache(AccountInfo accountInfo) {
        initCache();
        // Saving null is treated as signing out and removes the stored entry.
        if (accountInfo == null) {
            clearAccountCache();
            return;
        }
        // apply writes to disk in the background; reads through prefs see the new value at once.
        prefs.edit().putString(KEY, JSON.toJSONString(accountInfo)).apply();
    }

    @Override
    public void clearAccountCache() {
        initCache();
        prefs.edit().remove(KEY).apply();
    }
}
