package com.alibaba.intl.android.network.extras;

import android.content.Context;

/**
 * Screen size and density sent with requests, when the app measures them itself.
 */
public interface DisplayProvider {

    void initDisplayMetrics(Context context);

    int getDisplayWidth();

    int getDisplayHeight();

    int getDeviceWidth();

    int getDeviceHeight();

    float getDisplayDensity();
}
