/*
 * Builds the gallery album list from MediaStore's external files table. loadAlbums queries images,
 * or images and videos, newest modified first, and groups the rows by bucket id; buildAlbumItem
 * turns one row into an album with count 1. Albums keep first-seen order, so they end up sorted by
 * their newest item, and each album's path and URI come from that first kept row. For rows A, B, A
 * the result is [A with count 2, B with count 1].
 */
package unnamed;

import android.alibaba.support.base.activity.toolbox.data.model.AlbumItem;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.alibaba.intl.core.compat.ContentUriCompat;
import com.alibaba.intl.mediastore.MediaStoreUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreAlbumLoader extends AlbumLoader {

    public static final String imageSelection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    public static final String imageAndVideoSelection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
            " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    public static final Uri filesUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);

    public static final String sortOrderDateDesc = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";

    public Activity activity;
    public ContentResolver contentResolver;

    public MediaStoreAlbumLoader(Activity activity) {
        this.activity = activity;
        this.contentResolver = activity.getContentResolver();
    }

    @SuppressLint("InlinedApi")
    public static class AlbumColumns {
        /**
         * Order matters here: each index field below is the position of its column in this
         * projection.
         */
        public final String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.BUCKET_ID,
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.MEDIA_TYPE
        };
        public int idIndex = 0;
        public int bucketIdIndex = 1;
        public int bucketNameIndex = 2;
        public int dataIndex = 3;
        public int mediaTypeIndex = 4;

        public AlbumColumns() {
        }
    }

    @Override
    public List<AlbumItem> loadAlbums(boolean containImageAndVideo) {
        String selection = containImageAndVideo ? imageAndVideoSelection : imageSelection;
        AlbumColumns columns = new AlbumColumns();
        Cursor cursor = contentResolver.query(filesUri, columns.projection, selection, null, sortOrderDateDesc);
        // A null cursor yields null, not an empty list, so callers must handle both.
        if (null == cursor) {
            return null;
        }
        List<AlbumItem> list = new ArrayList<AlbumItem>();
        try {
            AlbumItem item;
            String bucketId;
            // One album per bucket; later rows only increase its count
            Map<String, AlbumItem> idMap = new HashMap<>();
            while (cursor.moveToNext()) {
                bucketId = cursor.getString(columns.bucketIdIndex);
                item = idMap.get(bucketId);
                if (null != item) {
                    item.setCount(item.getCount() + 1);
                    continue;
                }
                // A null item is not put in idMap, so the bucket's next row is tried again. Before
                // Android Q, rows whose files are missing are therefore skipped and not counted,
                // and the first existing file represents the album.
                item = buildAlbumItem(bucketId, columns, cursor);
                if (null != item) {
                    idMap.put(bucketId, item);
                    list.add(item);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close();
        }

        return list;
    }

    /**
     * Build album
     */
    public final AlbumItem buildAlbumItem(String bucketId, AlbumColumns columns, Cursor cursor) {
        String path = cursor.getString(columns.dataIndex);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // On Q and later this check is skipped; if it throws, the row is kept as if the file
            // existed.
            try {
                // Skip entries whose file no longer exists
                if (!MediaStoreUtil.isFilePathExists(path)) {
                    return null;
                }
            } catch (Throwable ignore) {
            }
        }

        AlbumItem item = new AlbumItem();
        item.setCount(1);
        item.setBucketId(bucketId);
        item.setBucketName(cursor.getString(columns.bucketNameIndex));
        item.setAlbumId(cursor.getLong(columns.idIndex));
        item.mediaType = cursor.getInt(columns.mediaTypeIndex);
        // The content URI is built from the media type and the row's _ID, which is stored as the
        // album id.
        item.contentUri = ContentUriCompat.withAppendedId(item.mediaType, item.getAlbumId());
        item.setData(path);
        return item;
    }
}
