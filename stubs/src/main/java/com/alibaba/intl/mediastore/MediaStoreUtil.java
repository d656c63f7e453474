// Stand-in for the maker's media-store helper: tells content:// uris from file paths, and images
// from other media (image content uris, or the file extension).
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

    public static boolean isImageUrl(String path) {
        if (path == null) {
            return false;
        }
        if (isContentUri(path)) {
            return path.contains("/images/");
        }
        String lower = path.toLowerCase(java.util.Locale.ENGLISH);
        int query = lower.indexOf('?');
        if (query >= 0) {
            lower = lower.substring(0, query);
        }
        for (String ext : new String[]{".jpg", ".jpeg", ".png", ".webp", ".gif", ".bmp", ".heic", ".heif"}) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}
