package com.alibaba.intl.android.apps.poseidon.app.router.transform.prerender;

import android.alibaba.support.transform.base.BaseUrlTableTransform;

/**
 * A url table given by a scanned "prerenderconfig:" code (the JSON table after the prefix); the
 * scanning page puts it ahead of the other transforms.
 */
public class PreRenderQrCodeTableTransform extends BaseUrlTableTransform {

    private static final String PREFIX = "prerenderconfig:";

    private final String mTable;

    private PreRenderQrCodeTableTransform(String table) {
        mTable = table;
    }

    public static PreRenderQrCodeTableTransform getInstance(String content) {
        String table = content;
        if (table != null && table.startsWith(PREFIX)) {
            table = table.substring(PREFIX.length());
        }
        return new PreRenderQrCodeTableTransform(table);
    }

    @Override
    protected String loadTable() {
        return mTable;
    }
}
