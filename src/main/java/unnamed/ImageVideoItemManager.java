package unnamed;

import android.alibaba.image.sdk.pojo.ImageVideoItem;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.mediastore.MediaStoreUtil;

import java.io.File;

/**
 * Builds the picker's item for a picked path (a file path or a content uri): name, type, size and
 * whether it is a video, read from the file or from the content resolver.
 */
public class ImageVideoItemManager {

    private static final ImageVideoItemManager INSTANCE = new ImageVideoItemManager();

    public static ImageVideoItemManager getInstance() {
        return INSTANCE;
    }

    /**
     * Null for an empty path, a missing file or a uri the resolver does not know.
     */
    public ImageVideoItem getImageVideoItem(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (MediaStoreUtil.isContentUri(path)) {
            return fromContentUri(path);
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        ImageVideoItem item = new ImageVideoItem(path);
        item.setFileName(file.getName());
        item.setFileExtension(FileHelper.getMimeTypeByName(file.getName()));
        item.setDataSize(file.length());
        item.lastTime = file.lastModified() / 1000;
        item.isVideo = isVideoType(item.getFileExtension());
        return item;
    }

    private ImageVideoItem fromContentUri(String path) {
        Context context = SourcingBase.getInstance().getApplicationContext();
        Uri uri = Uri.parse(path);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            ImageVideoItem item = new ImageVideoItem(path);
            item.setContentUri(uri);
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            String name = nameIndex >= 0 ? cursor.getString(nameIndex) : uri.getLastPathSegment();
            item.setFileName(name);
            item.setFileExtension(FileHelper.getMimeTypeByName(name));
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (sizeIndex >= 0) {
                item.setDataSize(cursor.getLong(sizeIndex));
            }
            String type = context.getContentResolver().getType(uri);
            item.isVideo = (type != null && type.startsWith("video/")) || path.contains("/video/")
                    || isVideoType(item.getFileExtension());
            return item;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static boolean isVideoType(String extension) {
        return "mp4".equals(extension) || "3gp".equals(extension) || "mov".equals(extension)
                || "mkv".equals(extension) || "webm".equals(extension) || "avi".equals(extension);
    }
}
