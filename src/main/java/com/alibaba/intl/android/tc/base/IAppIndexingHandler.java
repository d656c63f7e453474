package com.alibaba.intl.android.tc.base;

import android.content.Context;
import android.net.Uri;

/**
 * Handles the app links of one action (registered through TrafficCenter.registerAppLinksBizHandler).
 */
public interface IAppIndexingHandler {

    /**
     * @return true when the link was handled (the page it names was opened)
     */
    boolean handle(Context context, Uri uri);
}
