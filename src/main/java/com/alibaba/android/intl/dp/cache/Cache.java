/*
 * Persists one payload as a file under the app files directory and its version as a preference,
 * each under a key fixed at construction, with no in-memory copy.
 */
package com.alibaba.android.intl.dp.cache;

import android.app.Application;

import com.alibaba.android.sourcingbase.SourcingBase;

import unnamed.FileUtil;
import unnamed.PreferenceHelper;

public class Cache implements ICache {

    /**
     * Resolved once when the class loads, so SourcingBase must already hold the application before
     * any Cache is first touched.
     */
    private static final Application mContext = SourcingBase.getInstance().getApplicationContext();

    private final String infoKey;

    private final String versionKey;

    public Cache(String infoKey, String versionKey) {
        this.infoKey = infoKey;
        this.versionKey = versionKey;
    }

    @Override
    public void clearVersion() {
        PreferenceHelper.putString(mContext, versionKey, "");
    }

    @Override
    public String getCache() {
        return FileUtil.read(mContext.getFilesDir(), infoKey);
    }

    @Override
    public String getVersion() {
        return PreferenceHelper.getString(mContext, versionKey);
    }

    @Override
    public void saveCache(String response, String version) {
        FileUtil.write(mContext.getFilesDir(), infoKey, response);
        // On a null version the old stored version stays, while the file is still replaced.
        if (version != null) {
            PreferenceHelper.putString(mContext, versionKey, version);
        }
    }
}
