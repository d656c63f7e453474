package com.alibaba.android.intl.hybrid.callback;

import com.alibaba.android.intl.hybrid.interfaces.IHybridWebViewBase;

/**
 * Told when a hybrid web view's zoom changes.
 */
public interface OnWebViewScaleListener {
    void onScaleChanged(IHybridWebViewBase webView, float oldScale, float newScale);
}
