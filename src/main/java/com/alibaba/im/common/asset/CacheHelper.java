/*
 * Maps a thumbnail's url or file id to a JPEG name in an "atm_download_temp" folder of the app's
 * internal files directory, looks up cached copies there and writes bitmaps into it. Names carry
 * an "Alibaba" or "Supplier" prefix depending on whether the runtime is the buyer app.
 */
package com.alibaba.im.common.asset;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheHelper {

    /**
     * Creates the files directory and its subfolder on each call if needed, then returns the
     * subfolder path.
     */
    public static String cacheAtmFilesAbsolutePath() {
        File file = SourcingBase.getInstance().getApplicationContext().getFilesDir();
        if (!file.exists()) {
            file.mkdirs();
        }
        File subDir = new File(file, "atm_download_temp");
        if (!subDir.exists()) {
            subDir.mkdirs();
        }
        return subDir.getAbsolutePath();
    }

    @Nullable
    public static File cacheThumbnailPath(String url, String fileId) {
        File file = getOutputFile(formatFileMd5(url, fileId));
        // A zero-length file counts as absent, giving null.
        if (file.exists() && file.length() > 0) {
            return file;
        }
        return null;
    }

    public static String formatFileMd5(String url, String fileId) {
        // The literal text "null" is treated like a missing id.
        if (TextUtils.isEmpty(fileId) || "null".equals(fileId)) {
            return getFileNameFromUrl(url);
        }
        int dot = fileId.indexOf(".");
        // dot > 0 keeps a leading dot: in the buyer app "abc.png" gives
        // "Alibabaabc_thumbnail.jpg", while ".png" is kept whole.
        if (dot > 0) {
            fileId = fileId.substring(0, dot);
        }
        String prefix = SourcingBase.getInstance().getRuntimeContext().isBuyerApp() ? "Alibaba" : "Supplier";
        return prefix + fileId + "_thumbnail.jpg";
    }

    @NonNull
    private static String getFileNameFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return toSaveFileName(null);
        }
        String filename = null;
        // "a/b/c.jpg" gives "c.jpg"; a trailing slash uses everything before it; a url without any
        // slash leaves null.
        int dot = url.lastIndexOf("/");
        if (dot != -1) {
            filename = url.substring(dot + 1);
            if (TextUtils.isEmpty(filename)) {
                filename = url.substring(0, dot);
            }
        }
        return toSaveFileName(filename);
    }

    public static File getOutputFile(String fileName) {
        String cacheAtmDir = cacheAtmFilesAbsolutePath();
        return new File(cacheAtmDir, fileName);
    }


    public static void saveBitmapToDevice(Bitmap bitmap, String url, String fileId) {
        File file = getOutputFile(formatFileMd5(url, fileId));
        // An existing non-empty file is kept, so the bitmap is written once per name.
        if (file.exists() && file.length() > 0) {
            return;
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                throw new IOException("compress failed");
            }
            MediaScannerConnection.scanFile(SourcingBase.getInstance().getApplicationContext(), new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        } catch (IOException e) {
            // A failed write or compress removes the partial file so cacheThumbnailPath will not
            // return it.
            file.delete();
        }
    }

    @NonNull
    private static String toSaveFileName(String originFilename) {
        if (TextUtils.isEmpty(originFilename)) {
            // With no usable name, a time-based one is made, which differs on every call.
            originFilename = String.valueOf(System.nanoTime());
        }

        String put = SourcingBase.getInstance().getRuntimeContext().isBuyerApp() ? "Alibaba" : "Supplier";
        // Hashing keeps arbitrary url text out of the file name; the same input always gives the
        // same name.
        int hashCode = Math.abs(originFilename.hashCode());
        return put + hashCode + "_thumbnail.jpg";
    }
}
