/*
 * Turns page-supplied base64 image text into a drawable, returning null rather than throwing for
 * empty, badly encoded or non-image input.
 */
package com.alibaba.android.intl.weex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

/**
 * Helpers for page-supplied content.
 */
public class WeexUtils {

    /** A picture given as base64 (with or without a "data:...;base64," prefix); null when unreadable. */
    public static Drawable base64toDrawable(Context context, String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            // Everything after the first comma is the payload, so "data:image/png;base64,AAA"
            // becomes "AAA"; text without a comma is decoded whole.
            String data = base64.contains(",") ? base64.substring(base64.indexOf(',') + 1) : base64;
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // decodeByteArray yields null for bytes that are no image, and that is passed on as
            // null.
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
