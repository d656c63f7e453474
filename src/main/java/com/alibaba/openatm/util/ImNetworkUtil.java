package com.alibaba.openatm.util;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.network.util.NetworkUtil;

/**
 * Network state for the IM code, read from the app's context.
 */
public class ImNetworkUtil {

    public static boolean isNetworkConnected() {
        return NetworkUtil.isNetworkConnected(SourcingBase.getInstance().getApplicationContext());
    }
}
