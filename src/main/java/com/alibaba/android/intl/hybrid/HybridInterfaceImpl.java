package com.alibaba.android.intl.hybrid;

import android.alibaba.support.hybird.HybridFacade;
import android.alibaba.support.hybird.view.HybridWebView;
import android.content.Context;

import com.alibaba.android.intl.hybrid.interfaces.HybridInterface;
import com.alibaba.android.intl.hybrid.interfaces.IHybridWebViewBase;
import com.alibaba.android.intl.hybrid.models.HybridRequest;

/**
 * The web module's HybridInterface: a web page asked for by another part opens in the hybrid
 * container (HybridFacade picks the page kind from the request).
 */
public class HybridInterfaceImpl extends HybridInterface {
    @Override
    public void navToCommonWebView(Context context, HybridRequest request) {
        if (context != null && request != null) {
            HybridFacade.getInstance().openUrl(context, request);
        }
    }

    @Override
    public IHybridWebViewBase newHybridWebView(Context context) {
        return new HybridWebView(context);
    }
}
