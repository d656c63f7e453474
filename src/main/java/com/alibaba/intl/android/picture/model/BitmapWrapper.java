package com.alibaba.intl.android.picture.model;

import android.graphics.Bitmap;

/**
 * Carries a bitmap out of a load callback.
 */
public class BitmapWrapper {

    private volatile Bitmap mBitmap;

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
