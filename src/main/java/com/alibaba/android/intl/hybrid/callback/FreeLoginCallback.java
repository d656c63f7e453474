package com.alibaba.android.intl.hybrid.callback;

import com.alibaba.android.intl.hybrid.models.FreeLoginCookieInfo;

/**
 * Progress of a free-login request (writing the web login cookie from the app's session). Each
 * step does nothing unless the caller overrides it.
 */
public abstract class FreeLoginCallback {

    public void showLoadingDialog() {
    }

    public void dismissLoadingDialog() {
    }

    /**
     * Lets the caller take the cookie info itself; returning true stops the cookie from being
     * written.
     */
    public boolean onInterceptCookieInfo(FreeLoginCookieInfo cookieInfo) {
        return false;
    }

    public void onWriteCookieSuccess(String cookieValue) {
    }

    public void onWriteCookieFailed(Exception e) {
    }

    public void onWriteCookieFinish() {
    }
}
