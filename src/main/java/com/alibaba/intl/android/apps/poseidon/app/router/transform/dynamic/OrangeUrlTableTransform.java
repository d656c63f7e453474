package com.alibaba.intl.android.apps.poseidon.app.router.transform.dynamic;

import android.alibaba.support.transform.base.BaseUrlTableTransform;

import com.taobao.orange.OrangeConfig;

/**
 * The url table the server hands out through remote config (namespace "url_transform", key
 * "url_table"); it goes ahead of the built-in transforms, so the server can redirect any link.
 */
public class OrangeUrlTableTransform extends BaseUrlTableTransform {

    private static final OrangeUrlTableTransform INSTANCE = new OrangeUrlTableTransform();

    public static OrangeUrlTableTransform getInstance() {
        return INSTANCE;
    }

    @Override
    protected String loadTable() {
        return OrangeConfig.getInstance().getConfig("url_transform", "url_table", null);
    }
}
