/*
 * Describes one local file to be sent, fixed at creation to one of four types by the factory
 * methods. The sending code then sets name, MIME type, formatted size, icon and the compress and
 * delete flags, and reads the rest back. Width, height and duration share one lazy read, done at
 * most once per instance on the first call of any of their getters; how the file is read depends
 * on the type.
 */
package com.alibaba.im.common.message;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;

/**
 * A local file the user sends in a chat: image, video, audio (voice, with its scene and length in
 * seconds) or any other file, with what the sending path needs to know about it. Size, image and
 * video dimensions and video length are read from the file when not set.
 */
public class MediaAsset {
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;
    public static final int TYPE_FILE = 4;

    private final int type;
    private final String originPath;
    private String fileName;
    private String mimeType;
    /**
     * -1 means not set, so getFileSize measures the file instead.
     */
    private long fileSize = -1;
    private String formatSize;
    private int iconRes;
    private boolean needCompress;
    private boolean deleteAfterSend;
    private int voiceScene;
    private int playTime;
    /**
     * -1 for width, height and duration marks that readDimensions has not run yet; once it runs,
     * all three are at least 0.
     */
    private int width = -1;
    private int height = -1;
    private long duration = -1;

    private MediaAsset(int type, String originPath) {
        this.type = type;
        this.originPath = originPath;
    }

    public static MediaAsset createImage(String path) {
        return new MediaAsset(TYPE_IMAGE, path);
    }

    public static MediaAsset createVideo(String path) {
        return new MediaAsset(TYPE_VIDEO, path);
    }

    public static MediaAsset createFile(String path) {
        return new MediaAsset(TYPE_FILE, path);
    }

    public static MediaAsset createAudio(String path, int voiceScene, long voiceSecond) {
        MediaAsset asset = new MediaAsset(TYPE_AUDIO, path);
        asset.voiceScene = voiceScene;
        // The seconds are narrowed to int by a plain cast, so a length beyond the int range would
        // wrap.
        asset.playTime = (int) voiceSecond;
        return asset;
    }

    public int getType() {
        return type;
    }

    public boolean isImage() {
        return type == TYPE_IMAGE;
    }

    public boolean isVideo() {
        return type == TYPE_VIDEO;
    }

    public boolean isAudio() {
        return type == TYPE_AUDIO;
    }

    public boolean isFile() {
        return type == TYPE_FILE;
    }

    /** The path the asset was made from. */
    public String getOriginPath() {
        return originPath;
    }

    /** The path of the file that is sent: the origin file. */
    public String getFilePath() {
        return originPath;
    }

    public String getFileName() {
        // With no name set, the last segment of the path stands in, e.g. "/sdcard/DCIM/a.jpg"
        // gives "a.jpg"; with no path either, null is returned.
        if (fileName == null && !TextUtils.isEmpty(originPath)) {
            return new File(originPath).getName();
        }
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getFileSize() {
        // An unset size is measured again on every call, not stored; File.length gives 0 for a
        // missing file, and an empty path gives 0 directly.
        if (fileSize < 0) {
            return TextUtils.isEmpty(originPath) ? 0 : new File(originPath).length();
        }
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFormatSize() {
        return formatSize;
    }

    public void setFormatSize(String formatSize) {
        this.formatSize = formatSize;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public boolean isNeedCompress() {
        return needCompress;
    }

    public void setNeedCompress(boolean needCompress) {
        this.needCompress = needCompress;
    }

    public boolean isDeleteAfterSend() {
        return deleteAfterSend;
    }

    public void setDeleteAfterSend(boolean deleteAfterSend) {
        this.deleteAfterSend = deleteAfterSend;
    }

    public int getVoiceScene() {
        return voiceScene;
    }

    /** Length of a voice message in seconds. */
    public int getPlayTime() {
        return playTime;
    }

    public int getWidth() {
        readDimensions();
        return width;
    }

    public int getHeight() {
        readDimensions();
        return height;
    }

    /** Length of a video in milliseconds, 0 when unknown. */
    public long getDuration() {
        readDimensions();
        return duration;
    }

    private void readDimensions() {
        // Setting width to 0 below makes this guard stop any second read, even when the read fails
        // or the type is audio or a file; an empty path leaves all three at -1.
        if (width >= 0 || TextUtils.isEmpty(originPath)) {
            return;
        }
        width = 0;
        height = 0;
        duration = 0;
        if (isImage()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image header is decoded, so no bitmap is allocated; on a failed decode
            // outWidth and outHeight are -1, and the max turns them into 0.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(originPath, options);
            width = Math.max(options.outWidth, 0);
            height = Math.max(options.outHeight, 0);
        } else if (isVideo()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A path that cannot be opened makes setDataSource throw a RuntimeException,
                // caught below, which leaves the zeros set above.
                retriever.setDataSource(originPath);
                width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (RuntimeException ignored) {
                // not a readable video: dimensions stay 0
            } finally {
                // release is guarded on its own because it can throw a checked exception on newer
                // platform versions, and a failure there must not escape the getters.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static int parse(String value) {
        try {
            // Missing or non-numeric metadata gives 0, e.g. a null width string gives 0 rather
            // than an exception.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
