package com.alibaba.android.intl.hybrid.models;

import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What a hybrid page is opened with: the URL and the page options. It travels to the page in the
 * start intent, so the caller's intent (mExtIntent) is kept out of the serialized form.
 */
public class HybridRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mUrl;
    public String mTitle;
    public String mAuthUrl;
    public String mSpmId;
    public String mSpmRes;
    public String mPageTrackName;
    public String mPageTrackId;
    public String mPushFlag;
    public String mH5Method;
    public String mH5PostParameter;
    public HashMap<String, String> mH5Headers;
    public transient Intent mExtIntent;
    public int mMenuFlag;
    public int requestCode;
    public boolean mEnableAnimation = true;
    public boolean mIgnoreDefaultExtParams;
    public boolean isEnablePullRefresh;
    public boolean isDisableAutoAuth;
    public boolean isDisableCache;
    public boolean isXPage;
    public boolean isDialog;
    public boolean isTransparent;
    public boolean isSingle;
    public boolean isLoginSdkInternalPage;
    public boolean needLogin;

    public HybridRequest() {
    }

    public HybridRequest(String url) {
        this.mUrl = url;
    }

    public HybridRequest(String url, String title) {
        this.mUrl = url;
        this.mTitle = title;
    }

    public void putH5Headers(String key, String value) {
        if (mH5Headers == null) {
            mH5Headers = new HashMap<>();
        }
        mH5Headers.put(key, value);
    }
}
