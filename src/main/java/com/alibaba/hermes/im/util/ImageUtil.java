/*
 * Image helpers for chat: they classify media URLs by host substring, size an ImageView's layout
 * params from an image's pixel size, copy an asset image into a PNG temp file, and give
 * protocol-relative URLs an https scheme. resizeImage depends on density-scaled defaults that
 * initDefaultValue computes once, from the first Activity it receives, and caches in static fields
 * for every later call.
 */
package com.alibaba.hermes.im.util;

import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import unnamed.DisplayMetricsUtil;

public class ImageUtil {
    private static int mDefWidth = 0;
    private static int mDefHeight = 0;
    private static float mDensity;
    private static final int DEFAULT_IMAGE_W = 220;
    private static final int DEFAULT_IMAGE_H = 250;
    private static final int IMAGE_SIZE_S = 60;
    private static int mSizeSmall;
    private static final int IMAGE_SIZE_L = 200;

    /**
     * True when the text contains the host string anywhere, not only in the host part; null or
     * empty gives false.
     */
    public static boolean isVideoBankUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        return url.contains("video.taobao.com");
    }

    /**
     * Only strings with no http or https prefix can match, so an absolute URL gives false even
     * when it points at that host.
     */
    public static boolean isImageBankUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (url.startsWith("https://") || url.startsWith("http://")) {
            return false;
        }
        return url.contains("alicdn.com");
    }

    /**
     * A density of zero means the cache is not filled yet; after the first fill the cached values
     * are reused and later Activities never recompute them.
     */
    private static void initDefaultValue(Activity activity) {
        if (mDensity == 0) {
            mDensity = DisplayMetricsUtil.getDensity(activity);
            mDefWidth = (int) (DEFAULT_IMAGE_W * mDensity);
            mDefHeight = (int) (DEFAULT_IMAGE_H * mDensity);
            mSizeSmall = (int) (IMAGE_SIZE_S * mDensity);
        }
    }

    /**
     * Does nothing unless the context is an Activity and the view already has layout params.
     * Images no larger than 200 on both sides are shown at density-scaled size, and larger ones
     * are fitted into the default box by aspect ratio. With density 2, a 100x50 image becomes
     * 200x100 and the height is then raised to the 120 floor, giving 200x120. A 400x200 image has
     * scale 2, so it gets width 440 and height 220.
     */
    public static void resizeImage(Context context, ImageView imgView, int width, int height) {
        if (!(context instanceof Activity)) {
            return;
        }

        initDefaultValue((Activity) context);
        final ViewGroup.LayoutParams layoutParams = imgView.getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        if (width > 0 && height > 0) {
            float scale = (width * 1.00f) / (height * 1.00f);
            if (width <= IMAGE_SIZE_L && height <= IMAGE_SIZE_L) {
                // Both sides under 60 means the image becomes a square at the small size rather
                // than being scaled.
                if (width < IMAGE_SIZE_S && height < IMAGE_SIZE_S) {
                    layoutParams.width = mSizeSmall;
                    layoutParams.height = mSizeSmall;

                } else {
                    int tempWidth = (int) (width * mDensity);
                    int tempHeight = (int) (height * mDensity);

                    layoutParams.width = tempWidth < mSizeSmall ? mSizeSmall : tempWidth;
                    layoutParams.height = tempHeight < mSizeSmall ? mSizeSmall : tempHeight;
                }
            } else {
                layoutParams.width = mDefWidth;
                if (scale > 1) {
                    if (scale > 1.5) {
                        layoutParams.height = (int) (mDefWidth * 0.5);
                    } else {
                        layoutParams.height = (int) (mDefWidth * 2.0f / 3.0f);
                    }
                } else if (scale < 1) {
                    layoutParams.height = mDefHeight;
                    if (scale > 0.6) {
                        layoutParams.width = (int) (mDefHeight * 3.0f / 4.0f);
                    } else {
                        layoutParams.width = (int) (mDefHeight * 3.0f / 5.0f);
                    }
                } else {
                    // A square image above 200 becomes a square with the default width on both
                    // sides.
                    layoutParams.height = mDefWidth;
                }
            }
        } else {
            // A zero or negative dimension falls back to the full default box.
            layoutParams.width = mDefWidth;
            layoutParams.height = mDefHeight;
        }
    }

    /**
     * resId only supplies the temp file's name; the pixels come from the named asset, decoded and
     * re-encoded as PNG at quality 100. Any exception, including a failed decode, is logged and
     * reported. The file is still returned, so it is null if creation failed, and it may exist but
     * be incomplete if a later step failed.
     */
    public static File createTempFileByAsset(Context context,
                                             @DrawableRes int resId,
                                             String assetFileName) {
        File tempFile = null;
        FileOutputStream fos = null;
        try {
            Resources res = context.getResources();
            String entryName = res.getResourceEntryName(resId);
            tempFile = File.createTempFile(entryName + "_" + System.currentTimeMillis(), ".png");
            fos = new FileOutputStream(tempFile);
            AssetManager assets = res.getAssets();
            InputStream open = assets.open(assetFileName);
            try {
                BitmapFactory.decodeStream(open)
                        .compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                open.close();
            }
        } catch (Exception e) {
            ImLog.eMsg("ImageUtil", e.getMessage());
            ImUtils.monitorUT("createTempFileByAssetMonitor", new TrackMap("error", e.getMessage())
                    .addMap("resName", assetFileName));
        }

        // The output stream is flushed and closed outside the try block, so it is closed on both
        // success and failure.
        if (null != fos) {
            try {
                fos.flush();
                fos.close();
            } catch (Exception ignore) {}
        }
        return tempFile;
    }

    /**
     * 此处请确保url以协议头部开始
     */
    public static String processNetUrl(String url) {
        // A URL beginning with "//" is given an https scheme; other values, including null, come
        // back unchanged.
        if (url != null
                && (
                (url.startsWith("//")))) {
            url = "https:" + url;
        }
        return url;
    }
}
