// Stand-in for the maker's media-store helper: tells content:// uris from file paths.
package com.alibaba.intl.mediastore;

public final class MediaStoreUtil {

    private MediaStoreUtil() {
    }

    public static boolean isContentUri(String path) {
        return path != null && path.startsWith("content://");
    }

    public static boolean isFilePathExists(String path) {
        return path != null && !isContentUri(path) && new java.io.File(path).exists();
    }
}
