/*
 * Caches the outcome of video compression by original file path, both in a 128-entry in-memory LRU
 * and in the _table_compress_video database table, and reports compression metrics.
 * saveVideoCompress writes the memory entry at once and queues the database write. Reads are
 * split: callers ask getVideoCompressFromMemory and getVideoCompressFromDB separately, and a
 * database hit is not copied back into memory. removeDBCompressVideoAsync trims old rows.
 * videoCompressInfoTrackAsync measures the output file's actual bitrate on a background thread and
 * then sends a monitoring event. The single instance is created lazily through a holder class.
 */
package com.alibaba.im.common.presenter;

import android.alibaba.track.base.model.TrackMap;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Success;
import android.nirvana.core.cache.core.db.SQLiteOpenManager;
import android.text.TextUtils;
import android.util.LruCache;

import androidx.annotation.Nullable;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.im.common.cache.DbCacheInterface;
import com.alibaba.im.common.model.media.VideoCompressCache;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.intl.mediastore.MediaStoreUtil;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import unnamed.ExecutorRegistry;

public class PresenterVideoCompress {

    /**
     * Reads only the serialized JSON column of the first row for a path; getVideoCompressFromDB
     * parses column 0 of this result.
     */
    private static final String SQL_QUERY_MEDIA_COMPRESS = "select _cache_info FROM _table_compress_video WHERE _origin_path =? LIMIT 1";
    private static final String TAG = "PresenterVideoCompress";


    /**
     * LruCache counts each entry as size 1 unless sizeOf is overridden, so this holds 128 paths.
     * Least recently used entries are dropped silently, which is why callers may also need the
     * database copy.
     */
    private final LruCache<String, VideoCompressCache> mVideoCompressCache = new LruCache<>(128);

    private PresenterVideoCompress() {
    }

    /**
     * Returns the container bitrate from the file's metadata, or 0 for an empty path or a missing
     * or non-numeric value; a null metadata value also throws NumberFormatException in parseInt
     * and becomes 0. Content URIs are opened through the application context, and plain paths are
     * passed straight through. An exception from setDataSource is not caught here and reaches the
     * caller, though release still runs.
     */
    private int getFinalBitrate(String filePath) {
        int result = 0;
        if (!TextUtils.isEmpty(filePath)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (MediaStoreUtil.isContentUri(filePath)) {
                    retriever.setDataSource(SourcingBase.getInstance().getApplicationContext(), Uri.parse(filePath));
                } else {
                    retriever.setDataSource(filePath);
                }
                String bitrateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                try {
                    result = Integer.parseInt(bitrateStr);
                } catch (NumberFormatException e) {
                    result = 0;
                }
            } finally {
                // release frees the native retriever; its own failure is swallowed so it cannot
                // replace the result or an exception already in flight.
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * The JVM initializes INSTANCE only on first access to this holder class, giving a lazy,
     * thread-safe singleton without explicit locking.
     */
    public static class SingletonHolder {
        private static final PresenterVideoCompress INSTANCE = new PresenterVideoCompress();

        private SingletonHolder() {
        }
    }

    public static PresenterVideoCompress getInstance() {
        return SingletonHolder.INSTANCE;
    }


    /**
     * Deletes stale rows only when the table holds more than 400, and then removes every row whose
     * _update_time is at least 90 days old, however many remain. For example, 450 rows with 100
     * stale ones leaves 350, while 300 rows that are all stale are kept.
     */
    public static void removeDBCompressVideoAsync() {
        TaskFactory.forJob(() -> {
            int count = 0;
            String querySql = "SELECT COUNT (_origin_path) FROM _table_compress_video";
            SQLiteOpenManager sqLiteOpenManager = SQLiteOpenManager.getInstance();
            Cursor cursor = null;
            try {
                cursor = sqLiteOpenManager.rawQuery(querySql, null);
                // COUNT yields a single row. If the query throws, count stays 0 and nothing is
                // deleted.
                while (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
            } catch (Exception e) {
                ImLog.debug();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (count > 400) {
                // 7776000000 ms = 90 days
                sqLiteOpenManager.delete(
                        "_table_compress_video",
                        "_update_time<= ?",
                        new String[]{String.valueOf(System.currentTimeMillis() - 7776000000L)});
            }

            return null;
        }).executeOn(ExecutorRegistry.getDatabaseQueue());
    }


    /**
     * Each save stores the JSON form with the current time in _update_time, the column the 90-day
     * prune compares. Empty input is skipped before queuing, and write errors are swallowed,
     * leaving only the memory copy.
     */
    private void saveVideoCompressToDBAsync(String originPath, VideoCompressCache compressCache) {
        if (!TextUtils.isEmpty(originPath) && compressCache != null) {
            TaskFactory.forJob(() -> {
                ContentValues contentValues = new ContentValues();
                try {
                    contentValues.put("_origin_path", originPath);
                    contentValues.put("_cache_info", JsonMapper.getJsonString(compressCache));
                    contentValues.put("_update_time", System.currentTimeMillis());
                    DbCacheInterface.getInstance().save(
                            "_table_compress_video",
                            contentValues,
                            "_origin_path=?",
                            new String[]{originPath},
                            true);
                } catch (Exception e) {
                }
                return null;
            }).executeOn(ExecutorRegistry.getDatabaseQueue());
        }
    }

    @Nullable
    public VideoCompressCache getVideoCompressFromDB(String originPath) {
        if (!TextUtils.isEmpty(originPath)) {
            try {
                String[] args = new String[]{originPath};
                try (Cursor cursor = DbCacheInterface.getInstance().query(SQL_QUERY_MEDIA_COMPRESS, args)) {
                    if (cursor.moveToNext()) {
                        String jsonStr = cursor.getString(0);
                        if (!TextUtils.isEmpty(jsonStr)) {
                            return JsonMapper.json2pojo(jsonStr, VideoCompressCache.class);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Nullable
    public VideoCompressCache getVideoCompressFromMemory(String originPath) {
        if (TextUtils.isEmpty(originPath)) {
            return null;
        }
        return mVideoCompressCache.get(originPath);
    }


    /**
     * An empty path or null cache writes to neither store.
     */
    public void saveVideoCompress(String originPath, VideoCompressCache compressCache) {
        if (!TextUtils.isEmpty(originPath) && compressCache != null) {
            saveVideoCompressToMemory(originPath, compressCache);
            saveVideoCompressToDBAsync(originPath, compressCache);
        }
    }

    public void saveVideoCompressToMemory(String originPath, VideoCompressCache compressCache) {
        if (!TextUtils.isEmpty(originPath) && compressCache != null) {
            try {
                mVideoCompressCache.put(originPath, compressCache);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opening the media file to read its bitrate is blocking I/O, so it runs as a job on the
     * default queue before the event is built. A null cache sends nothing.
     */
    public void videoCompressInfoTrackAsync(VideoCompressCache compressCache, String compressFrom) {
        if (compressCache == null) {
            return;
        }
        TaskFactory.forJob(() -> getFinalBitrate(compressCache.targetFilePath)
        ).onSuccess(new Success<Integer>() {
            @Override
            public void result(Integer bitrate) {
                TrackMap map = new TrackMap("compressFrom", compressFrom);
                // compressConsume is reported only when compressFrom is normal and is 0 otherwise.
                // A null bitrate becomes 0, and each A/B flag is sent as the string 1 or 0.
                ImUtils.monitorUT("sendVideoCompressFinalInfo", map
                        .addMap("compressConsume", "normal".equals(compressFrom) ? compressCache.compressConsume : 0L)
                        .addMap("duration", compressCache.duration)
                        .addMap("originalSize", compressCache.originalSize)
                        .addMap("originalWidth", compressCache.originalWidth)
                        .addMap("originalHeight", compressCache.originalHeight)
                        .addMap("originalBitrate", compressCache.originalBitrate)
                        .addMap("size", compressCache.size)
                        .addMap("width", compressCache.width)
                        .addMap("height", compressCache.height)
                        .addMap("targetBitrate", compressCache.bitrate)
                        .addMap("finalBitrate", bitrate != null ? bitrate : 0)
                        .addMap("computeTargetNew", ImAbUtils.getVideoCompressComputeTargetNewAb() ? "1" : "0")
                        .addMap("compressModeAsync", ImAbUtils.getVideoCompressModeAsyncAb() ? "1" : "0")
                        .addMap("compressModeAsyncParallel", ImAbUtils.getVideoCompressModeAsyncParallelAb() ? "1" : "0")
                        .addMap("compressVideoSequential", ImAbUtils.compressVideoSequential() ? "1" : "0"));
                if (ImLog.debug()) {
                    ImLog.dMsg(TAG, "videoCompressInfoTrackAsync map=" + map);
                }
            }
        }).executeOn(ExecutorRegistry.getDefaultQueue());
    }

}
