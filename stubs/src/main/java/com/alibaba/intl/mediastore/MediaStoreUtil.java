// Stand-in for the maker's media-store helper: tells content:// uris from file paths, and images
// from other media (image content uris, or the file extension), and turns an image document uri
// into its media-store uri.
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

    /**
     * An image document uri (".../document/image:123", also percent-encoded) becomes the media
     * store's "content://media/external/images/media/123"; any other string is returned as is.
     */
    public static String completeContentUri(String path) {
        if (!isContentUri(path)) {
            return path;
        }
        String decoded = android.net.Uri.decode(path);
        int marker = decoded.indexOf("/document/image:");
        if (marker < 0) {
            return path;
        }
        String id = decoded.substring(marker + "/document/image:".length());
        int end = id.indexOf('?');
        if (end >= 0) {
            id = id.substring(0, end);
        }
        return id.isEmpty() ? path : "content://media/external/images/media/" + id;
    }
}
