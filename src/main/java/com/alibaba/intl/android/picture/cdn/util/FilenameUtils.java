package com.alibaba.intl.android.picture.cdn.util;

/**
 * File name parts of a path.
 */
public class FilenameUtils {

    /** The text after the last dot of the last path segment; "" when it has none, null for null. */
    public static String getExtension(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return dot > slash ? path.substring(dot + 1) : "";
    }
}
