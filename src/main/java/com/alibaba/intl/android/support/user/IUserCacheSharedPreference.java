/*
 * Keeps string lists for one user or role identity in a preference file named by that identity.
 * init must run before the other methods, because each of them passes mIdentity to
 * PreferenceHelper as the file name.
 */
package com.alibaba.intl.android.support.user;

import android.content.Context;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.ArrayList;

import unnamed.PreferenceHelper;

/**
 * User/Role scope, shared preference implementation.
 */
class IUserCacheSharedPreference implements IUserCacheContainer {

    /**
     * Set only by init. It is both the value getUserIdentity returns and the file name used for
     * every read, write and clear.
     */
    private String mIdentity;

    public IUserCacheSharedPreference() {}

    @Override
    public void clean(Context context) {
        PreferenceHelper.clearFile(context, mIdentity);
    }

    @Override
    public ArrayList<String> getCacheArrayList(Context context, String cacheKey) {
        return PreferenceHelper.getStringListFromFile(context, mIdentity, cacheKey);
    }

    @Override
    public String getUserIdentity() {
        return mIdentity;
    }

    @Override
    public void init(String identity) {
        mIdentity = identity;
        Context context = SourcingBase.getInstance().getApplicationContext();
        // Receives the application context from SourcingBase, not the caller's context; the
        // identity is stored on the line before, either way.
        PreferenceHelper.getPrefsChecked(context);
    }

    @Override
    public void putCacheArrayList(Context context, String cacheKey, ArrayList<String> values) {
        PreferenceHelper.putStringListInFile(context, mIdentity, cacheKey, values);
    }
}
