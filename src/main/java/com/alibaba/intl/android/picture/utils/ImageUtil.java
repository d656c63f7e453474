package com.alibaba.intl.android.picture.utils;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image helpers.
 */
public class ImageUtil {

    /** A protocol-relative URL ("//host/path") gets "https:"; any other is returned as it is. */
    public static String completeUrl(String url) {
        if (url != null && url.startsWith("//")) {
            return "https:" + url;
        }
        return url;
    }

    /** {width, height} of the screen in pixels; from the system metrics when app is null. */
    public static int[] getScreenSize(Application app) {
        DisplayMetrics metrics = app != null ? app.getResources().getDisplayMetrics()
            : Resources.getSystem().getDisplayMetrics();
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Scales the image in [file] down so it has at most [maxPixels] pixels (aspect kept) and
     * writes it back with [quality] (PNG files stay PNG, others become JPEG). An image already
     * within the limit is left untouched; an undecodable file throws.
     */
    /** As below at quality 90; a file that cannot be read or written is left as it is. */
    public static void zoomAndSaveImg(File file, int maxPixels) {
        try {
            zoomAndSaveImg(file, maxPixels, 90);
        } catch (IOException ignored) {
        }
    }

    public static void zoomAndSaveImg(File file, int maxPixels, int quality) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        long pixels = (long) bounds.outWidth * bounds.outHeight;
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("cannot decode image " + file);
        }
        if (pixels <= maxPixels) {
            return;
        }
        double scale = Math.sqrt((double) maxPixels / pixels);
        int width = Math.max(1, (int) (bounds.outWidth * scale));
        int height = Math.max(1, (int) (bounds.outHeight * scale));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= width && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (decoded == null) {
            throw new IOException("cannot decode image " + file);
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        Bitmap.CompressFormat format = file.getName().toLowerCase(java.util.Locale.ENGLISH).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            scaled.compress(format, quality, out);
        } finally {
            if (scaled != decoded) scaled.recycle();
            decoded.recycle();
        }
    }
}
