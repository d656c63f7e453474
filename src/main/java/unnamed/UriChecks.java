package unnamed;

import android.net.Uri;

import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;

/** Uri and size checks for media-store loaders; written from MediaStoreVideoLoader's calls. */
public final class UriChecks {
    private UriChecks() {
    }

    public static boolean isThumbnailSize(int width, int height) {
        return MediaStoreUtil.isThumbnailSize(width, height);
    }

    public static boolean isMediaStoreVideoUri(Uri uri) {
        return MediaStoreUtil.isMediaStoreVideoUri(uri);
    }
}
