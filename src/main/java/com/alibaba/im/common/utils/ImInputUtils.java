package com.alibaba.im.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.im.common.model.media.MediaCompress;
import com.alibaba.im.common.utils.video.compress.VideoCompressAsync;
import com.alibaba.im.common.utils.video.compress.VideoCompressAsyncParallel;
import com.alibaba.openatm.util.ImAbUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Prepares media the chat sends: pictures scaled down to at most MAX_SIDE pixels a side (JPEG) unless
 * the original is asked for, video covers taken from the first frame, and the videos queued for
 * compression. The work runs off the main thread; the callbacks come back on it.
 */
public final class ImInputUtils {

    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 85;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> VIDEO_QUEUE = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private ImInputUtils() {
    }

    /** A picture to compress. */
    public static class CompressObject {
        public final String path;

        public CompressObject(String path) {
            this.path = path;
        }
    }

    public interface CompressCallback {
        void onCompressed(MediaCompress mediaCompress);
    }

    public interface MediaCompressCallback {
        void onCompressed(MediaCompress result);

        void onCompressing(float progress);
    }

    public interface ThumbnailCallback {
        void onThumbnail(String thumbnailPath);
    }

    private static File outDir() {
        File dir = new File(SourcingBase.getInstance().getApplicationContext().getCacheDir(), "im_media");
        dir.mkdirs();
        return dir;
    }

    /**
     * The picture as sent: the original (sendOrigin) or a scaled JPEG copy with its preview being the
     * original; width, height and size of the file sent, and the original's. deleteAfterSend removes
     * the original once a copy was written.
     */
    public static void compressImage(CompressObject object, boolean deleteAfterSend, boolean sendOrigin, CompressCallback callback) {
        EXECUTOR.execute(() -> {
            long start = System.currentTimeMillis();
            MediaCompress result = new MediaCompress();
            String path = object != null ? object.path : null;
            File source = path != null ? new File(path) : null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            if (source != null && source.exists()) {
                BitmapFactory.decodeFile(path, bounds);
                result.originalWidth = bounds.outWidth;
                result.originalHeight = bounds.outHeight;
                result.originalSize = source.length();
            }
            result.filePath = path;
            result.previewPath = path;
            result.width = result.originalWidth;
            result.height = result.originalHeight;
            result.size = result.originalSize;
            int side = Math.max(bounds.outWidth, bounds.outHeight);
            if (!sendOrigin && side > MAX_SIDE) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    float scale = MAX_SIDE / (float) side;
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                            Math.round(bitmap.getHeight() * scale), true);
                    File out = new File(outDir(), "img_" + System.nanoTime() + ".jpg");
                    try (FileOutputStream stream = new FileOutputStream(out)) {
                        scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
                        result.filePath = out.getPath();
                        result.width = scaled.getWidth();
                        result.height = scaled.getHeight();
                        result.size = out.length();
                        if (deleteAfterSend) {
                            source.delete();
                            result.previewPath = out.getPath();
                        }
                    } catch (IOException ignored) {
                        // the original is sent
                    }
                }
            }
            result.compressConsume = System.currentTimeMillis() - start;
            MAIN.post(() -> callback.onCompressed(result));
        });
    }

    /** A JPEG of the video's first frame; null when the video can't be read. */
    public static void createVideoThumbnailPath(String videoPath, ThumbnailCallback callback) {
        EXECUTOR.execute(() -> {
            String thumbnail = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                Bitmap frame = retriever.getFrameAtTime(0);
                if (frame != null) {
                    File out = new File(outDir(), "cover_" + System.nanoTime() + ".jpg");
                    try (FileOutputStream stream = new FileOutputStream(out)) {
                        frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
                        thumbnail = out.getPath();
                    }
                }
            } catch (RuntimeException | IOException ignored) {
                // no cover
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                    // released
                }
            }
            String finalThumbnail = thumbnail;
            MAIN.post(() -> callback.onThumbnail(finalThumbnail));
        });
    }

    /** Notes a video as waiting for compression before upload. */
    public static void putTaskInVideoQueue(String videoPath) {
        if (videoPath != null) {
            VIDEO_QUEUE.add(videoPath);
        }
    }

    /**
     * The video as sent, with its cover: compressed to H.264 by the asynchronous compressor (the
     * parallel one when its switch is on) into the media cache; onVideoCompressed answers.
     */
    public static void compressMp4(String originPath, String coverPath, MediaCompressCallback callback) {
        File compressFile = new File(outDir(), "video_" + System.currentTimeMillis() + ".mp4");
        if (ImAbUtils.getVideoCompressModeAsyncParallelAb()) {
            new VideoCompressAsyncParallel().compressMp4(originPath, compressFile.getAbsolutePath(),
                    new VideoCompressAsyncParallel.VideoCompressAsyncParallelHandler(originPath, compressFile, coverPath, callback));
        } else {
            new VideoCompressAsync().compressMp4(originPath, compressFile.getAbsolutePath(),
                    new VideoCompressAsync.VideoCompressAsyncHandler(originPath, compressFile, coverPath, callback));
        }
    }

    /**
     * A compressor's end: a compressed file with its output size is sent with the sizes, bit rates
     * and length (s) measured; a failed compression (no output size or no file) sends the original
     * as it is, its figures read from the file.
     */
    public static void onVideoCompressed(String originPath, File compressFile, String coverPath,
                                         int originalWidth, int originalHeight, int targetWidth, int targetHeight,
                                         int originalBitRate, int bitRate, long durationSeconds, long compressTime,
                                         MediaCompressCallback callback) {
        if (targetWidth <= 0 || targetHeight <= 0 || compressFile == null || !compressFile.isFile() || compressFile.length() == 0) {
            sendOriginalVideo(originPath, coverPath, callback);
            return;
        }
        MediaCompress result = new MediaCompress();
        result.filePath = compressFile.getAbsolutePath();
        result.previewPath = coverPath;
        result.width = targetWidth;
        result.height = targetHeight;
        result.size = compressFile.length();
        result.duration = durationSeconds;
        result.bitrate = bitRate;
        result.originalWidth = originalWidth;
        result.originalHeight = originalHeight;
        File source = originPath != null ? new File(originPath) : null;
        result.originalSize = source != null && source.exists() ? source.length() : 0;
        result.originalBitrate = originalBitRate;
        result.compressConsume = compressTime;
        callback.onCompressed(result);
    }

    /** The original file as it is; its pixel size, length (s), bit rate and size are read from the file. */
    private static void sendOriginalVideo(String originPath, String coverPath, MediaCompressCallback callback) {
        EXECUTOR.execute(() -> {
            long start = System.currentTimeMillis();
            MediaCompress result = new MediaCompress();
            result.filePath = originPath;
            result.previewPath = coverPath;
            File source = originPath != null ? new File(originPath) : null;
            if (source != null && source.exists()) {
                result.originalSize = source.length();
                result.size = result.originalSize;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(originPath);
                    result.originalWidth = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    result.originalHeight = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    result.duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                    result.originalBitrate = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                } catch (RuntimeException ignored) {
                    // sizes stay 0
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException ignored) {
                        // released
                    }
                }
            }
            result.width = result.originalWidth;
            result.height = result.originalHeight;
            result.bitrate = result.originalBitrate;
            result.compressConsume = System.currentTimeMillis() - start;
            MAIN.post(() -> callback.onCompressed(result));
        });
    }

    private static int parse(String value) {
        try {
            return value != null ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
