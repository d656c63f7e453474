package com.alibaba.im.common.utils;

import android.content.Context;
import android.net.Uri;

/**
 * Turns a shared uri into a file path the app can read.
 */
public class UriUtils {

    /**
     * A file uri gives its path; a content uri gives the path the media store records for it, else
     * a readable copy in the app's cache; null when neither works.
     */
    public static String getFileAbsolutePath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = AtmFileUtils.getFilePathFromContentUri(uri, context.getContentResolver());
        if (path != null && new java.io.File(path).canRead()) {
            return path;
        }
        return AtmFileUtils.getFilePathFromUriFd(uri, context.getContentResolver());
    }
}
