package unnamed;

import android.alibaba.image.sdk.pojo.ImageVideoItem;
import android.app.Activity;
import android.os.Build;

import java.util.List;

/**
 * Reads one page of images (and videos) of an album from the device's media store, newest first.
 */
public abstract class MediaLoader {

    /**
     * From Android O the paged query with a Bundle of arguments is used, below it the limit rides
     * on the sort order.
     */
    public static MediaLoader getInstance(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new MediaFilesLoader(activity);
        }
        return new MediaStoreItemLoader(activity);
    }

    /**
     * Items of the bucket modified at or before lastModified (seconds; 0 = no bound), at most
     * limit of them; onlyVideo wins over needVideo. Null when the media store gives no cursor.
     */
    public List<ImageVideoItem> queryItems(String bucketId, long lastModified, boolean onlyVideo, boolean needVideo,
            int limit, int queryOption) {
        return loadItems(bucketId, lastModified, onlyVideo, needVideo, limit, queryOption);
    }

    public abstract List<ImageVideoItem> loadItems(String bucketId, long cancel, boolean beforeMarkRead,
            boolean withVideo, int markRead, int afterMarkRead);
}
