package com.alibaba.intl.android.picture.phenix.compat;

import com.alibaba.intl.android.picture.ImageLoaderRuntime;

import android.os.Build;

/**
 * State of the Phenix engine in this process.
 */
public class PhenixInitializer {

    public static boolean isInited() {
        return ImageLoaderRuntime.isPhenixAvailable;
    }

    /** WebP with alpha decodes natively from API 18 on. */
    public static boolean isWebSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
