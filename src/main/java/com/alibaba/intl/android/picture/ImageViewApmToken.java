package com.alibaba.intl.android.picture;

import android.view.View;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Marks whether a view's image counts for page-load timing: invalid while its load is running,
 * valid again once it has settled.
 */
public class ImageViewApmToken {

    private static final Map<View, Boolean> sValidity = Collections.synchronizedMap(new WeakHashMap<>());

    public static void markImageApmValid(View view) {
        if (view != null) {
            sValidity.put(view, Boolean.TRUE);
        }
    }

    public static void markImageApmInvalid(View view) {
        if (view != null) {
            sValidity.put(view, Boolean.FALSE);
        }
    }
}
