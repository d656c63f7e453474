/*
 * Uploads one media file of a chat through the uploader's asynchronous task API and reports the
 * outcome to a SendCallback. sendToCloud builds a task that reads its path, business type,
 * extension and chat ids from the MediaInfo, checks that the file exists and only then starts the
 * upload. The uploader's listener events arrive through a handler on the main looper and are
 * passed on as onReady, onProgress, onFinish with one result, or onError. The result's kind and
 * MD5 are worked out from the extension and the file's bytes when the upload succeeds.
 */
package com.alibaba.im.common.oss;

import com.alibaba.im.common.model.cloud.Scene;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.im.common.cloud.SendCallback;
import com.alibaba.im.common.cloud.SendCloudResult;
import com.alibaba.im.common.model.cloud.ImOssError;
import com.alibaba.im.common.model.cloud.MediaInfo;
import com.uploader.export.ITaskListener;
import com.uploader.export.ITaskResult;
import com.uploader.export.IUploaderTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import unnamed.BaseResource;
import unnamed.UploadManager;

/**
 * Sends a chat's media file to the cloud through the file uploader (business type = the media's
 * track type) and answers the callback on the main thread with the uploaded file: its URL, name,
 * size, kind (by extension) and MD5.
 */
public class SendAssetManager {

    /** The one-to-one chat of ownerId (the files' owner) with targetId, by ali ids, in cid if known. */
    public static Scene buildScene(String ownerId, String targetId, String cid) {
        Scene scene = new Scene();
        scene.sceneType = 1;
        scene.idType = 2;
        scene.from = ownerId;
        scene.to = targetId;
        scene.cid = cid;
        return scene;
    }

    /**
     * The task's getters read mediaInfo each time the uploader asks, so the MediaInfo must not
     * change while the upload runs.
     */
    public static void sendToCloud(Context context, final MediaInfo mediaInfo, final SendCallback callback) {
        final File file = new File(mediaInfo.filePath);
        IUploaderTask task = new IUploaderTask() {
            @Override
            public String getFilePath() {
                return mediaInfo.filePath;
            }

            @Override
            public String getBizType() {
                // With no track type, the business type falls back to "im".
                return mediaInfo.trackType != null ? mediaInfo.trackType : "im";
            }

            @Override
            public String getFileType() {
                // The extension is given with a leading dot, e.g. "pdf" becomes ".pdf"; with no
                // extension it is "".
                return mediaInfo.extension != null ? "." + mediaInfo.extension : "";
            }

            @Override
            public Map<String, String> getMetaInfo() {
                Map<String, String> meta = new HashMap<>();
                // Any of the three ids may be null; they go into the map as they are.
                meta.put("fromUid", mediaInfo.fromUid);
                meta.put("toUid", mediaInfo.toUid);
                meta.put("cId", mediaInfo.cId);
                return meta;
            }
        };
        // A missing file, or a path that is a folder, fails at once on the calling thread, not
        // through the main-thread handler, and no upload starts.
        if (!file.isFile()) {
            callback.onError(new ImOssError("FILE_NOT_FOUND", "no file at " + mediaInfo.filePath));
            return;
        }
        UploadManager.getInstance().uploadAsync(task, new ITaskListener() {
            @Override
            public void onStart(IUploaderTask t) {
                callback.onReady();
            }

            @Override
            public void onProgress(IUploaderTask t, int progress) {
                callback.onProgress(progress);
            }

            @Override
            public void onSuccess(IUploaderTask t, ITaskResult result) {
                SendCloudResult cloudResult = new SendCloudResult();
                // Both URLs are the same uploaded file's URL.
                cloudResult.redirectFileUrl = result.getFileUrl();
                cloudResult.fileCardUrl = result.getFileUrl();
                cloudResult.name = mediaInfo.fileName != null ? mediaInfo.fileName : file.getName();
                // Size and MD5 are read from the local file now, after the upload.
                cloudResult.size = file.length();
                cloudResult.fileType = fileType(mediaInfo.extension);
                // Null when the file cannot be read, which leaves the result without an MD5.
                cloudResult.md5 = md5(file);
                callback.onFinish(Collections.singletonList(cloudResult));
            }

            @Override
            public void onFailure(IUploaderTask t, BaseResource reason) {
                callback.onError(new ImOssError(reason != null ? reason.name : "UPLOAD_FAILED",
                        reason != null ? reason.version : null));
            }

            @Override
            public void onCancel(IUploaderTask t) {
                callback.onError(new ImOssError("UPLOAD_CANCELED", "upload canceled"));
            }

            // Waiting, pausing and resuming are not passed on; the callback hears only start,
            // progress and the end.
            @Override
            public void onWait(IUploaderTask t) {
            }

            @Override
            public void onPause(IUploaderTask t) {
            }

            @Override
            public void onResume(IUploaderTask t) {
            }
        }, new Handler(Looper.getMainLooper()));
    }

    private static String fileType(String extension) {
        // Matching is case-insensitive, so "JPG" gives "image"; null and unknown extensions give
        // "file".
        String ext = extension == null ? "" : extension.toLowerCase();
        switch (ext) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "webp":
                return "image";
            case "mp4":
            case "mov":
            case "3gp":
                return "video";
            default:
                return "file";
        }
    }

    private static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // Reads the file in 8 KB blocks, so a large file is never held in memory at once.
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lower-case hex digits, so the 16-byte digest yields 32
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any error while opening or reading the file ends in null instead of an exception.
            return null;
        }
    }
}
