package com.alibaba.intl.android.apps.poseidon.app.router.transform.dynamic;

import android.alibaba.support.transform.base.BaseUrlTableTransform;

/**
 * A url table given by a scanned "urltransform:" code (the JSON table after the prefix); the
 * scanning page puts it ahead of the other transforms.
 */
public class QrCodeTableTransform extends BaseUrlTableTransform {

    private static final String PREFIX = "urltransform:";

    private final String mTable;

    private QrCodeTableTransform(String table) {
        mTable = table;
    }

    public static QrCodeTableTransform getInstance(String content) {
        String table = content;
        if (table != null && table.startsWith(PREFIX)) {
            table = table.substring(PREFIX.length());
        }
        return new QrCodeTableTransform(table);
    }

    @Override
    protected String loadTable() {
        return mTable;
    }
}
