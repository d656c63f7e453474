/*
 * Queries the external MediaStore files table for images, videos or both, optionally limited to
 * one bucket, newest first and capped at a row count, and turns each row into an ImageVideoItem.
 * loadItems drives the flow: queryCursor runs a query whose where-clause and arguments come from
 * buildSelection, then buildItem converts rows one at a time. Rows that buildItem cannot read are
 * dropped rather than failing the whole load.
 */
package unnamed;

import android.alibaba.image.sdk.pojo.ImageVideoItem;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.alibaba.intl.core.compat.ContentUriCompat;
import com.alibaba.intl.core.compat.EnvironmentCompat;
import com.alibaba.intl.mediastore.MediaStoreUtil;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreItemLoader extends MediaLoader {
    /**
     * buildItem looks these columns up by name, so their order here does not matter.
     */
    public String[] projection = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.MediaColumns.DURATION
    };
    public ContentResolver resolver;

    public MediaStoreItemLoader(Activity activity) {
        this.resolver = activity.getContentResolver();
    }

    @Override
    public List<ImageVideoItem> loadItems(String bucketId, long cancel, boolean beforeMarkRead, boolean withVideo, int markRead, int afterMarkRead) {
        Cursor cursor = queryCursor(bucketId, cancel, beforeMarkRead, withVideo, markRead);
        // A null cursor yields null rather than an empty list, so callers must handle both.
        if (cursor == null) {
            return null;
        }
        try {
            List<ImageVideoItem> itemList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                ImageVideoItem imageVideoItem = buildItem(cursor, afterMarkRead, afterMarkRead);
                if (null != imageVideoItem) {
                    itemList.add(imageVideoItem);
                }
            }
            return itemList;
        } finally {
            // Runs on every exit from the loop, so the cursor is released even if a row conversion
            // throws.
            cursor.close();
        }
    }

    @SuppressLint("InlinedApi")
    public Pair<String, String[]> buildSelection(String bucketId, long cancel, boolean beforeMarkRead, boolean withVideo) {
        //塞入条件参数
        List<String> paramList = new ArrayList<>();
        // An empty bucket id stands for all albums. Any other id must match exactly, so "12" does
        // not match "4123".
        boolean allBuckets = TextUtils.isEmpty(bucketId);
        // With LIKE, "%" matches every non-null bucket id. Either way the bucket value is the
        // first argument, matching the first placeholder.
        paramList.add(allBuckets ? "%" : bucketId);

        String selection = MediaStore.MediaColumns.BUCKET_ID + (allBuckets ? " LIKE ?" : " = ?");
        // A positive cancel is an upper bound on DATE_MODIFIED; zero or less adds no bound. For
        // example, cancel = 500 adds "date_modified <= ?" with the argument "500".
        if (cancel > 0) {
            selection += " AND " + MediaStore.MediaColumns.DATE_MODIFIED + " <= ? ";
            paramList.add(String.valueOf(cancel));
        }

        // beforeMarkRead takes precedence: true means videos only, otherwise withVideo means
        // images or videos, and neither means images only. Arguments are appended in the same
        // order as their placeholders.
        if (beforeMarkRead) {
            selection += " AND " + MediaStore.Files.FileColumns.MEDIA_TYPE + "= ? ";
            paramList.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        } else if (withVideo) {
            selection += " AND (" + MediaStore.Files.FileColumns.MEDIA_TYPE + "= ? " + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "= ? )";
            paramList.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
            paramList.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        } else {
            selection += " AND " + MediaStore.Files.FileColumns.MEDIA_TYPE + "= ? ";
            paramList.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        }

        String[] selectionArgs = new String[paramList.size()];
        for (int i = 0; i < selectionArgs.length; i++) {
            selectionArgs[i] = paramList.get(i);
        }
        return new Pair<>(selection, selectionArgs);
    }

    public Cursor queryCursor(String bucketId, long cancel, boolean beforeMarkRead, boolean withVideo, int markRead) {
        Uri uri = MediaStore.Files.getContentUri("external");
        Pair<String, String[]> query = buildSelection(bucketId, cancel, beforeMarkRead, withVideo);
        // The row cap rides on the sort-order string: markRead = 50 gives "date_modified DESC
        // LIMIT 50", the 50 newest matching rows.
        String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC LIMIT " + markRead;
        return resolver.query(uri, projection, query.first, query.second, sortOrder);
    }

    @Nullable
    public ImageVideoItem buildItem(Cursor cursor, int markRead, int afterMarkRead) {
        try {
            int mediaTypeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
            // Rows lacking the media type or id column cannot be typed or addressed, so they are
            // skipped.
            if (mediaTypeIndex < 0) {
                return null;
            }
            int idIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            if (idIndex < 0) {
                return null;
            }
            int pathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            // The index is not checked here; if the column is missing, the read throws and the
            // outer catch drops the row.
            String path = cursor.getString(pathIndex);

            // Below Android Q, rows whose file path no longer exists are dropped. If the existence
            // check itself throws, the row is kept.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    if (!MediaStoreUtil.isFilePathExists(path)) {
                        return null;
                    }
                } catch (Throwable throwable) {
                }
            }
            ImageVideoItem imageVideoItem = new ImageVideoItem(path);
            String fileName = FileHelper.getFileName(path);
            imageVideoItem.setFileName(fileName);
            imageVideoItem.setFileExtension(FileHelper.getMimeTypeByName(fileName));
            int dateIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
            if (dateIndex >= 0) {
                imageVideoItem.lastTime = cursor.getLong(dateIndex);
            }
            int fileType = cursor.getInt(mediaTypeIndex);
            // The content URI is built from the media type and row id only when the target-SDK-30
            // check passes.
            if (EnvironmentCompat.isEnableTargetSDK30()) {
                imageVideoItem.setContentUri(ContentUriCompat.withAppendedId(fileType, cursor.getLong(idIndex)));
            }
            // A failure to read the size drops the whole item through the outer catch.
            imageVideoItem.setDataSize(cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
            if (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == fileType) {
                imageVideoItem.isVideo = true;
                long videoDuration = 0L;
                // A failed duration read leaves the duration at 0 instead of dropping the video.
                try {
                    videoDuration = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DURATION));
                } catch (Exception e) {
                }
                imageVideoItem.setDuration(videoDuration);
            }
            return imageVideoItem;

        } catch (Exception e) {
            // Any other read failure turns this row into null, which loadItems skips.
            return null;
        }
    }
}
