package com.alibaba.intl.android.apps.poseidon.app.router.transform.inner;

import android.alibaba.support.transform.base.BaseUrlTableTransform;

/**
 * The url table built into the app: a page of the site under /app/&lt;route&gt; opens that app route,
 * with the page's query.
 */
public class BuildInUrlTableTransform extends BaseUrlTableTransform {

    private static final BuildInUrlTableTransform INSTANCE = new BuildInUrlTableTransform();

    private static final String TABLE = "[{\"url\":\"^https?://(?:m|www)\\\\.alibaba\\\\.com/app/([A-Za-z_-]+)/?(\\\\?.*)?$\","
            + "\"schema\":\"enalibaba://$1$2\"}]";

    public static BuildInUrlTableTransform getInstance() {
        return INSTANCE;
    }

    @Override
    protected String loadTable() {
        return TABLE;
    }
}
