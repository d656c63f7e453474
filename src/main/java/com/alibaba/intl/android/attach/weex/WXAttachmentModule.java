/*
 * Bridges JavaScript-facing calls to native image and video pickers and uploads, and reports each
 * step back through FakedJsCallback objects as maps, fastjson objects or JSON strings. The public
 * entry points store a callback in a field, then either launch a picker or start uploads at once.
 * Picker results come back only when the host passes them to onActivityResult, which dispatches on
 * request codes 1992, 1993 and 234. Picked images are copied, compressed if large, announced as
 * "selected", and then uploaded one task each. A video upload runs two uploads at the same time,
 * the video and a first-frame cover, and their results meet in a per-path VideoUploadResponse so
 * the final success message goes out after both have been recorded.
 */
package com.alibaba.intl.android.attach.weex;

import android.alibaba.image.base.ImageRouteInterface;
import android.alibaba.image.sdk.pojo.VideoPickerModel;
import android.alibaba.support.fs2.upload.FBUploadResult;
import android.alibaba.support.fs2.upload.FBUploadTask;
import android.alibaba.support.fs2.upload.Fs2UploadResult;
import android.alibaba.support.fs2.upload.Fs2UploadTask;
import android.alibaba.thallo.file.transport.FileTransportInterface;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.attach.base.AttachManagerInterface;
import com.alibaba.intl.android.attach.callback.OpenAttachmentCallback;
import com.alibaba.intl.android.network.task.FileTask;
import com.alibaba.intl.android.network.task.callback.FileCallback;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.intl.android.picture.ScrawlerManager;
import com.alibaba.intl.android.picture.utils.FileUtil;
import com.alibaba.intl.android.picture.utils.ImageUtil;
import com.alibaba.intl.mediastore.MediaStoreUtil;
import com.uploader.export.ITaskListener;
import com.uploader.export.ITaskResult;
import com.uploader.export.IUploaderTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.BaseResource;
import unnamed.ExecutorRegistry;
import unnamed.FileHelper;
import unnamed.UploadManager;

/**
 * One shared instance is used through getInstance. Its fields hold the pending JS callbacks and
 * the per-video state between a picker launch and its onActivityResult, so calls that overlap
 * replace each other's callbacks.
 */
public class WXAttachmentModule {

    /**
     * Receives each status update. The image flows pass Maps, finishWithSuccess passes fastjson
     * objects, and uploadVideoFail passes a JSON string.
     */
    public interface FakedJsCallback {
        void invoke(Object data);
    }

    /**
     * Holder-class idiom: the JVM initializes sHolder when getInstance first touches this class,
     * so the shared instance is created once, lazily.
     */
    public static class SingletonHolder {
        static final WXAttachmentModule sHolder = new WXAttachmentModule();
    }

    /**
     * Result of the video picker, sent through finishWithSuccess. It holds the chosen paths and,
     * keyed by each path, its local first-frame cover file and its size in kilobytes from
     * pickUpVideoSize.
     */
    public static class VideoPickerResponse {
        public ArrayList<String> videoPaths = new ArrayList<String>();
        public HashMap<String, String> videoLocalCoverPaths = new HashMap<String, String>();
        public HashMap<String, String> videoSizeInfo = new HashMap<String, String>();
    }

    /**
     * Filled in stages by the video-upload callbacks: videoUrl, fileId, fileName and size when the
     * video upload succeeds, and coverUrl when the cover upload ends.
     */
    public static class VideoUploadResult {
        public String fileId;
        public String videoUrl;
        public String coverUrl;
        public String fileName;
        public String size;
        public VideoUploadResult() {
        }

        public VideoUploadResult(String fileId, String videoUrl, String coverUrl, String fileName) {
            this.fileId = fileId;
            this.videoUrl = videoUrl;
            this.coverUrl = coverUrl;
            this.fileName = fileName;
        }
    }

    /**
     * There is one of these per input path in mVideoUploadHashMap. The same object is mutated by
     * the progress, video and cover callbacks and sent several times, with status moving from
     * "progress" to "success" or "failed".
     */
    public static class VideoUploadResponse {
        public String status;
        public String errorMsg;
        public String videoPath;
        public VideoUploadResult result;
        public int progress;
    }

    private static final String TAG = "WXAttachmentModule";
    public static final String VIDEO_SUFFIX = "_video.png";

    /**
     * Request code for the plain image picker; onActivityResult uses it to route the result to
     * uploadImages.
     */
    private final int REQUEST_CHOOSE_IMAGE = 1992;
    /**
     * Request code for the picker started by uploadImages2FB; its result is routed to
     * uploadImagesFB.
     */
    private final int REQUEST_CHOOSE_IMAGE_2FB = 1993;
    /**
     * Callback for the latest plain image, video-pick or video-upload call. Each new call
     * overwrites it, and the video flows set it to null after their final message.
     */
    private FakedJsCallback mCallback = null;
    /**
     * Callback for the FB flows, kept separate so that an FB call does not replace the plain
     * callback.
     */
    private FakedJsCallback mCallbackFB = null;
    /**
     * Parsed parameters from uploadImages2FB, kept until the picker result arrives; uploadImagesFB
     * reads bizCode, host and hostPath from them.
     */
    private HashMap mJsonParamsMap = null;
    /**
     * Upload state keyed by the caller's video path, so the separate video and cover callbacks can
     * find and complete the same response.
     */
    private HashMap<String, VideoUploadResponse> mVideoUploadHashMap = new HashMap<>();

    public static WXAttachmentModule getInstance() {
        return SingletonHolder.sHolder;
    }

    public WXAttachmentModule() {

    }

    /**
     * Sent when the user backs out of a picker or when no list of picked files comes back.
     */
    private Map<String, Object> buildCancelResponseMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("status", "cancel");
        return map;
    }

    /**
     * isCamera and file may be null, as in the errors raised in onActivityResult and in the JSON
     * parse failures; in that case "type" and "id" are left out.
     */
    private Map<String, Object> buildFailedResponseMap(Boolean isCamera, File file, String msg) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (null != file) {
            map.put("id", String.valueOf(file.hashCode()));
        }
        map.put("status", "failed");
        map.put("errorMsg", msg);
        if (isCamera != null) {
            map.put("type", isCamera.booleanValue() ? "camera" : "picker");
        }
        return map;
    }

    private Map<String, Object> buildProgressResponseMap(Boolean isCamera, int progress) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("status", "uploading");
        map.put("progress", progress);
        if (isCamera != null) {
            map.put("type", isCamera.booleanValue() ? "camera" : "picker");
        }
        return map;
    }

    /**
     * Announces the prepared files before any upload starts. Each id is the file's hash code,
     * which java.io.File derives from its path, so it matches the id in later start, success and
     * failure maps for a file with the same path.
     */
    private Map<String, Object> buildSelectedResponseMap(Boolean isCamera, List<File> files) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("status", "selected");
        if (isCamera != null) {
            map.put("type", isCamera.booleanValue() ? "camera" : "picker");
        }
        map.put("selectedCount", files.size());

        JSONArray array = new JSONArray();
        JSONObject obj = null;
        for (File f : files) {
            obj = new JSONObject();
            obj.put("id", String.valueOf(f.hashCode()));
            obj.put("path", ScrawlerManager.wrapFile(f.getAbsolutePath()));
            obj.put("localPath", ScrawlerManager.wrapFile(f.getAbsolutePath()));
            array.add(obj);
        }
        // The array is stored as a JSON string, not as a nested array, so the JS side receives
        // text that it must parse.
        map.put("toUploadImages", array.toString());
        return map;
    }

    private Map<String, Object> buildStartResponseMap(Boolean isCamera, File file) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", String.valueOf(file.hashCode()));
        map.put("status", "start");
        if (isCamera != null) {
            map.put("type", isCamera.booleanValue() ? "camera" : "picker");
        }
        return map;
    }

    /**
     * A JsonMapper failure is swallowed, so the map still reports success but has no "result"
     * entry.
     */
    private Map<String, Object> buildSuccessResponseMap(Boolean isCamera, File file, Fs2UploadResult result) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", String.valueOf(file.hashCode()));
        map.put("status", "success");
        try {
            map.put("result", JsonMapper.getJsonString(result));
        } catch (Exception var) {
            // ignore var
        }
        if (isCamera != null) {
            map.put("type", isCamera.booleanValue() ? "camera" : "picker");
        }
        return map;
    }

    /**
     * Same as the Fs2 variant, but for the results of FB upload tasks.
     */
    private Map<String, Object> buildSuccessResponseMap(Boolean isCamera, File file, FBUploadResult result) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", String.valueOf(file.hashCode()));
        map.put("status", "success");
        try {
            map.put("result", JsonMapper.getJsonString(result));
        } catch (Exception var) {
            // ignore var
        }
        if (isCamera != null) {
            map.put("type", isCamera.booleanValue() ? "camera" : "picker");
        }
        return map;
    }

    /**
     * Uploads work on a copy made at a new attachment path, not on the picked file. Only copies
     * larger than 20 * 1024 * 1024 bytes (20,971,520) are passed to zoomAndSaveImg; a
     * 5,000,000-byte photo is copied unchanged.
     */
    private File compressImage(Context ctx, File pickedFile) {
        String s = AttachManagerInterface.getInstance().getRfqAttachFileManager(ctx)
                .createAttachmentPath(1);
        FileHelper.downloadFile(pickedFile.getPath(), s);
        File toUploadFile = new File(s);

        if (toUploadFile.length() > 20 * 1024 * 1024) {
            // compress
            ImageUtil.zoomAndSaveImg(toUploadFile, 4 * 1000 * 1000);
        }
        return toUploadFile;
    }

    /**
     * Removes a temporary copy. Null or empty paths are skipped, directories are left alone, and
     * any error is ignored.
     */
    private void deleteTempResult(String tag, String inPath) {
        if (!TextUtils.isEmpty(inPath)) {
            try {
                File temp = new File(inPath);
                if (temp.isFile()) {
                    temp.delete();
                }
            } catch (Throwable t) {
                // do nothing
            }
        }
    }

    /**
     * Converts data with fastjson's JSON.toJSON, so POJOs such as VideoUploadResponse reach JS as
     * JSON objects. Nothing is sent when mCallback is null, and conversion errors are dropped.
     */
    private void finishWithSuccess(Object data) {
        if (mCallback != null) {
            try {
                String content = JSON.toJSON(data).toString();
                mCallback.invoke(JSON.toJSON(data));
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    private void finishWithSuccessForFB(Object data) {
        if (mCallbackFB != null) {
            try {
                String content = JSON.toJSON(data).toString();
                mCallbackFB.invoke(JSON.toJSON(data));
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Returns a local PNG of the video's frame at time 0. For a plain path, "/sdcard/a.mp4" gives
     * "/sdcard/a.mp4_video.png", and that file is reused if it already exists, so picking the same
     * video again skips decoding.
     */
    private String pickUpVideoCover(Context ctx, String inPath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        String cachePath = inPath + VIDEO_SUFFIX;
        // A content URI is not a file path, so the cover is written as "_video.png" inside a new
        // attachment directory (a "/" is added if missing), and the retriever reads the video
        // through the given Context.
        if (MediaStoreUtil.isContentUri(inPath)) {
            String dir = AttachManagerInterface.getInstance().getRfqAttachFileManager(ctx)
                    .createAttachmentPath(2);
            Uri uri = Uri.parse(MediaStoreUtil.completeContentUri(inPath));

            String fileName = uri.getLastPathSegment();
            int lastSlash = fileName.lastIndexOf("/");
            if (lastSlash >= 0 && !fileName.endsWith("/")) {
                fileName = fileName.substring(lastSlash + 1);
            }
            if (!dir.endsWith("/")) {
                dir += "/";
            }
            cachePath = dir + VIDEO_SUFFIX;
            mmr.setDataSource(ctx, Uri.parse(MediaStoreUtil.completeContentUri(inPath)));
        } else {
            // Reuses a cover already extracted for this path; the retriever still has to be
            // released before the early return.
            File cacheFile = new File(inPath + VIDEO_SUFFIX);
            if (cacheFile.exists()) {
                releaseRetriever(mmr);
                return inPath + VIDEO_SUFFIX;
            }
            mmr.setDataSource(inPath);
        }
        Bitmap bitmap = mmr.getFrameAtTime(0);
        releaseRetriever(mmr);
        FileUtil.saveBitmap(bitmap, cachePath);
        return cachePath;
    }

    private static void releaseRetriever(MediaMetadataRetriever mmr) {
        try {
            mmr.release();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Size in kilobytes, rounded down: 1,500,000 bytes gives "1464". A path that does not exist
     * gives "0".
     */
    private String pickUpVideoSize(String inPath) {
        File file = new File(inPath);
        if (!file.exists()) {
            return "0";
        }
        long size = file.length();
        long realSize = size / 1024;
        return String.valueOf(realSize);
    }

    /**
     * Returns the existing entry for the path, or creates and registers one. Every callback for
     * the same path therefore shares one object until uploadVideo or uploadVideo2FB removes it.
     */
    private VideoUploadResponse pickVideoResponse(String inPath) {
        VideoUploadResponse response = null;
        if (mVideoUploadHashMap.containsKey(inPath)) {
            response = mVideoUploadHashMap.get(inPath);
        } else {
            response = new VideoUploadResponse();
            response.videoPath = inPath;
            mVideoUploadHashMap.put(inPath, response);
        }
        return response;
    }

    /**
     * Each progress tick posts the shared response to the main thread. Because the object is
     * shared, what gets sent is whatever it holds when the posted Runnable runs.
     */
    private void updateProgress(final String inPath, final int inProgress) {
        final VideoUploadResponse response = pickVideoResponse(inPath);
        response.status = "progress";
        response.videoPath = inPath;
        if (response.result == null) {
            response.result = new VideoUploadResult();
        }
        response.progress = inProgress;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finishWithSuccess(response);
            }
        });
    }

    /**
     * FB counterpart of updateProgress, reporting through mCallbackFB.
     */
    private void updateProgressForFB(final String inPath, final int inProgress) {
        final VideoUploadResponse response = pickVideoResponse(inPath);
        response.status = "progress";
        response.videoPath = inPath;
        if (response.result == null) {
            response.result = new VideoUploadResult();
        }
        response.progress = inProgress;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finishWithSuccessForFB(response);
            }
        });
    }

    /**
     * Records the cover URL. If the video upload has already finished (status "success" and a
     * videoUrl), this call is the second half, so it sends the final response and clears
     * mCallback. Otherwise updateUploadVideoResult sends it later, when it finds coverUrl set.
     */
    private void updateUploadVideoCoverResult(final String inPath, final Fs2UploadResult result) {
        final VideoUploadResponse response = pickVideoResponse(inPath);
        response.videoPath = inPath;
        if (response.result == null) {
            response.result = new VideoUploadResult();
        }
        response.result.coverUrl = result.getUrl();
        if (TextUtils.equals("success", response.status) && !TextUtils.isEmpty(response.result.videoUrl)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    finishWithSuccess(response);
                    mCallback = null;
                }
            });
        }
    }

    /**
     * FB version that takes a plain URL. It sends the final response only when the video has
     * already succeeded; an empty coverUrl from a failed cover still counts as arrived for
     * updateUploadVideoResultForFB.
     */
    private void updateUploadVideoCoverResult(final String inPath, final String coverUrl) {
        final VideoUploadResponse response = pickVideoResponse(inPath);
        response.videoPath = inPath;
        if (response.result == null) {
            response.result = new VideoUploadResult();
        }
        response.result.coverUrl = coverUrl;
        if (TextUtils.equals("success", response.status) && !TextUtils.isEmpty(response.result.videoUrl)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    finishWithSuccessForFB(response);
                    mCallbackFB = null;
                }
            });
        }
    }

    /**
     * Records the video result; whichever of this method and updateUploadVideoCoverResult runs
     * second sends the completed response. Example: if the cover finished first with a URL, this
     * call finds coverUrl non-empty and posts the final message; if not, it leaves status
     * "success" for the cover callback to see.
     */
    private void updateUploadVideoResult(final String inPath, final ITaskResult iTaskResult) {
        final VideoUploadResponse response = pickVideoResponse(inPath);
        response.status = "success";
        response.videoPath = inPath;
        if (response.result == null) {
            response.result = new VideoUploadResult();
        }
        response.result.videoUrl = iTaskResult.getFileUrl();
        try {
            // fileId comes from the "mediaCloudFileId" key of the uploader's business JSON; if
            // parsing throws an IOException, it stays as before.
            Map<String, String> jsonMap = JsonMapper.json2HashMap(iTaskResult.getBizResult(), String.class, String.class);
            response.result.fileId = jsonMap.get("mediaCloudFileId");
        } catch (IOException e) {
            // ignore
        }
        // get file name
        Uri uri = Uri.parse(iTaskResult.getFileUrl());
        // fileName is the last path segment of the returned URL: a URL ending in "/v/abc.mp4"
        // gives "abc.mp4".
        response.result.fileName = uri.getLastPathSegment();
        // get file size
        File file = new File(inPath);
        // Size here is in bytes, unlike the kilobyte figure from pickUpVideoSize.
        response.result.size = String.valueOf(file.length());

        if (!TextUtils.isEmpty(response.result.coverUrl)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    finishWithSuccess(response);
                    mCallback = null;
                }
            });
        }
    }

    /**
     * FB counterpart. It fills the same fields but sends when coverUrl is non-null, so a failed
     * cover (recorded as "") still completes the response.
     */
    private void updateUploadVideoResultForFB(final String inPath, final ITaskResult iTaskResult) {
        final VideoUploadResponse response = pickVideoResponse(inPath);
        response.status = "success";
        response.videoPath = inPath;
        if (response.result == null) {
            response.result = new VideoUploadResult();
        }
        response.result.videoUrl = iTaskResult.getFileUrl();
        try {
            Map<String, String> jsonMap = JsonMapper.json2HashMap(iTaskResult.getBizResult(), String.class, String.class);
            response.result.fileId = jsonMap.get("mediaCloudFileId");
        } catch (IOException e) {
            // ignore
        }
        // get file name
        Uri uri = Uri.parse(iTaskResult.getFileUrl());
        response.result.fileName = uri.getLastPathSegment();
        // get file size
        File file = new File(inPath);
        response.result.size = String.valueOf(file.length());

        // The cover's upload has ended: its URL, or "" when it failed.
        if (response.result.coverUrl != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    finishWithSuccessForFB(response);
                    mCallbackFB = null;
                }
            });
        }
    }

    /**
     * Runs on the network queue, started from onActivityResult. It returns null after sending a
     * cancel message when no list was picked or the stored parameters are missing; otherwise it
     * returns the camera flag.
     */
    private Boolean uploadImagesFB(final Activity activity, int requestCode, Intent intent, final HashMap jsonParamsFB) {
        ArrayList<String> choosedImages = ImageRouteInterface.getInstance().getPickedImages(requestCode, intent);
        if (choosedImages == null || jsonParamsFB == null) {
            if (null != mCallbackFB) {
                mCallbackFB.invoke(buildCancelResponseMap());
            }
            return null;
        }
        // These keys come from the JSON given to uploadImages2FB; a missing key leaves null on
        // each task.
        String bizCode = (String) jsonParamsFB.get("bizCode");
        String host = (String) jsonParamsFB.get("host");
        String hostPath = (String) jsonParamsFB.get("hostPath");

        boolean isCamera = ImageRouteInterface.getInstance().isCameraCapture(requestCode, intent);
        // compress
        final ArrayList<File> toUploadFiles = new ArrayList<File>();
        // All files are copied and compressed before the "selected" message, so JS learns the
        // final ids and paths before any upload starts.
        for (String picked : choosedImages) {
            File pice = new File(picked);
            File toUploadFile = compressImage(activity, pice);
            toUploadFiles.add(toUploadFile);
        }

        // call js
        if (null != mCallbackFB) {
            mCallbackFB.invoke(buildSelectedResponseMap(isCamera, toUploadFiles));
        }

        // upload

        for (File toUploadFile : toUploadFiles) {
            // One FB task per file, each reporting to mCallbackFB independently; onUpdate is
            // empty, so no progress is sent for images.
            FBUploadTask task = FileTransportInterface.getInstance().createUploadTask(bizCode);
            task.setFileBrokderHostPath(hostPath);
            task.setFileBrokerHost(host);
            task.setUploadFile(toUploadFile);
            task.setCallback(new FileCallback<File, FBUploadResult>() {
                @Override
                public void onStart(FileTask task, File file) {
                    // notify js
                    if (null != mCallbackFB) {
                        mCallbackFB.invoke(buildStartResponseMap(isCamera, file));
                    }
                }

                @Override
                public void onUpdate(FileTask task, File file, long bytesTransferred, long bytesTotal) {

                }

                @Override
                public void onSuccess(FileTask task, File file, FBUploadResult result) {
                    // call js
                    if (null != mCallbackFB) {
                        mCallbackFB.invoke(buildSuccessResponseMap(isCamera, file, result));
                    }
                }

                @Override
                public void onFailure(FileTask task, File file, Throwable cause) {
                    // close js with failed status
                    if (null != mCallbackFB) {
                        mCallbackFB.invoke(buildFailedResponseMap(isCamera, file, cause.getMessage()));
                    }
                }

            });
            task.start();
        }
        return isCamera;

    }

    /**
     * Sends the response as a JSON string, not as an object, on the calling thread. Any error,
     * including a null jsCallback, is swallowed.
     */
    private void uploadVideoFail(String inPath, FakedJsCallback jsCallback) {
        try {
            VideoUploadResponse response = pickVideoResponse(inPath);
            response.status = "failed";
            response.errorMsg = "Error";
            String json = JsonMapper.getJsonString(response);
            jsCallback.invoke(json);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * The host must call this with every result. Request codes other than the three handled here
     * pass through with no effect.
     */
    public void onActivityResult(final Activity activity, int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CHOOSE_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // Copying and compressing run on the network queue, off the main thread. A thrown
                // error becomes a failed message with no id and no type.
                TaskFactory.forActivityJob(activity, () -> uploadImages(activity, resultCode, data))
                        .onSuccess(isCamera -> {
                            // Nothing to do
                        }).onError(throwable -> {
                            // close js with failed status
                            if (null != mCallback) {
                                mCallback.invoke(buildFailedResponseMap(null, null, throwable.getMessage()));
                            }
                        }).fireOn(ExecutorRegistry.getNetworkQueue());
            } else {
                if (null != mCallback) {
                    mCallback.invoke(buildCancelResponseMap());
                }
            }
        } else if (requestCode == REQUEST_CHOOSE_IMAGE_2FB) {
            if (resultCode == Activity.RESULT_OK) {
                // Reads mJsonParamsMap as stored by the latest uploadImages2FB call.
                TaskFactory.forActivityJob(activity, () -> uploadImagesFB(activity, resultCode, data, mJsonParamsMap))
                        .onSuccess(isCamera -> {
                            // Nothing to do
                        }).onError(throwable -> {
                            // close js with failed status
                            if (null != mCallbackFB) {
                                mCallbackFB.invoke(buildFailedResponseMap(null, null, throwable.getMessage()));
                            }
                        }).fireOn(ExecutorRegistry.getNetworkQueue());
            } else {
                if (null != mCallbackFB) {
                    mCallbackFB.invoke(buildCancelResponseMap());
                }
            }
        }
        // video picker request
        if (requestCode == 234) {
            // 234 is the code pickUpVideo starts the picker with. Covers and sizes are built
            // synchronously here before the single picker response is sent, and then mCallback is
            // cleared.
            if (resultCode == Activity.RESULT_OK) {
                if (mCallback != null) {
                    ArrayList<String> videos = ImageRouteInterface.getInstance().getPickedImages(resultCode, data);
                    VideoPickerResponse response = new VideoPickerResponse();
                    if (videos != null) {
                        response.videoPaths.addAll(videos);
                        for(String v : response.videoPaths) {
                            String pickUpResult = pickUpVideoCover(activity, v);
                            if (!TextUtils.isEmpty(pickUpResult)) {
                                response.videoLocalCoverPaths.put(v, pickUpResult);
                            }
                            response.videoSizeInfo.put(v, pickUpVideoSize(v));
                        }
                    }
                    finishWithSuccess(response);
                    mCallback = null;
                }
            } else {
                // A cancelled pick still answers with an empty response (no paths) instead of a
                // cancel status.
                finishWithSuccess(new VideoPickerResponse());
                mCallback = null;
            }
        }
    }

    public void openAttachment(Context context, String filePath, OpenAttachmentCallback callback) {
        AttachManagerInterface.getInstance().openAttachment(context, filePath, callback);
    }

    /**
     * maxTimeLength is in seconds and is converted to milliseconds: 60 becomes 60000. Results
     * return through onActivityResult with code 234. ctx must be an Activity because it is cast.
     */
    public void pickUpVideo(Context ctx, int maxTimeLength, int maxSelectized, int pickSizeLimit, FakedJsCallback jsCallback) {
        mCallback = jsCallback;
        ImageRouteInterface.getInstance().startVideoPicker((Activity)ctx, 234,
                new VideoPickerModel().setDuration(maxTimeLength * 1000)
                        .setMaxPickSize(pickSizeLimit));
    }

    /**
     * ctx must be an Activity. Uploading starts only after the picker returns to onActivityResult
     * with REQUEST_CHOOSE_IMAGE.
     */
    public void uploadImages(Context ctx, int maxSelectized, FakedJsCallback jsCallback) {
        mCallback = jsCallback;
        ImageRouteInterface.getInstance().startImagePicker((Activity) ctx, REQUEST_CHOOSE_IMAGE, null, maxSelectized);
    }

    public void uploadImages2FB(Context ctx, String paramsForFB, FakedJsCallback jsCallback) {
        mCallbackFB = jsCallback;
        int maxSelectedFB = 0;
        mJsonParamsMap = null;
        try {
            // maxCounts may arrive as a number or as a string. If it is missing, parseInt("null")
            // throws; the limit then stays 0, but the parsed map is kept.
            mJsonParamsMap = JsonMapper.json2pojo(paramsForFB, HashMap.class);
            Object _m = mJsonParamsMap.get("maxCounts");
            if (_m instanceof Integer) {
                maxSelectedFB = ((Integer)_m).intValue();
            } else {
                maxSelectedFB = Integer.parseInt(String.valueOf(_m));
            }
        } catch (Exception e) {
            //ignore
        }
        // Only a failure to parse the whole JSON aborts the call; then no picker opens and JS gets
        // a failed message.
        if (mJsonParamsMap == null) {
            if (jsCallback != null) {
                jsCallback.invoke(buildFailedResponseMap(null, null, "Error"));
            }
            return;
        }
        ImageRouteInterface.getInstance().startImagePicker((Activity) ctx, REQUEST_CHOOSE_IMAGE_2FB, null, maxSelectedFB);
    }

    /**
     * Starts the video and cover uploads together. Results arrive through updateProgress,
     * updateUploadVideoResult, updateUploadVideoCoverResult and uploadVideoFail, all keyed by
     * inPath.
     */
    public void uploadVideo(Context ctx, final String inPath, final FakedJsCallback jsCallback) {
        mCallback = jsCallback;
        // Removing any earlier entry makes a second upload of the same path start with an empty
        // response instead of old URLs.
        mVideoUploadHashMap.remove(inPath);
        String tempVideoPath = inPath;
        // For a content URI the video is copied to a new attachment path, and that path is also
        // the base for the cover file name.
        if (MediaStoreUtil.isContentUri(inPath)) {
            String dir = AttachManagerInterface.getInstance().getRfqAttachFileManager(ctx)
                    .createAttachmentPath(2);
            tempVideoPath = dir;
        }
        final String destVideoPath = tempVideoPath;

        // Filled only when a temporary copy is made, so the listener can delete that copy. For
        // plain paths get returns null and deleteTempResult does nothing.
        final HashMap<String, String> templatePathMap = new HashMap<String, String>();

        UploadManager.getInstance().uploadAsync(new IUploaderTask() {
            @Override
            @NonNull
            public String getFilePath() {
                // The copy happens inside getFilePath, so it runs when the uploader calls this
                // method, not during uploadVideo itself. If the destination is empty, the original
                // string is returned.
                if (MediaStoreUtil.isContentUri(inPath)) {
                    // deal with content url
                    templatePathMap.put(inPath, destVideoPath);
                    if (!MediaStoreUtil.isFilePathExists(destVideoPath)) {
                        try {
                            File cacheFile = new File(destVideoPath);
                            cacheFile.createNewFile();
                        } catch (IOException e) {
                            // TODO: handle
                        }
                    }
                    FileHelper.downloadFile(inPath, destVideoPath);
                    if (!TextUtils.isEmpty(destVideoPath)) {
                        return destVideoPath;
                    }
                }
                return inPath;
            }

            @Override
            @NonNull
            public String getBizType() {
                // A fixed business type and extension are passed to the uploader for every video.
                return "wantu_icbu";
            }

            @Override
            @NonNull
            public String getFileType() {
                return ".mp4";
            }

            @Nullable
            @Override
            public Map<String, String> getMetaInfo() {
                return null;
            }
        }, new ITaskListener() {
            @Override
            public void onStart(IUploaderTask task) {
            }

            @Override
            public void onProgress(IUploaderTask task, int progress) {
                updateProgress(inPath, progress);
            }

            @Override
            public void onSuccess(IUploaderTask task, ITaskResult result) {
                updateUploadVideoResult(inPath, result);
                deleteTempResult("onSuccess", templatePathMap.get(inPath));
            }

            @Override
            public void onFailure(IUploaderTask task, BaseResource reason) {
                // Failure and cancel both send a failed message through the jsCallback captured
                // here, then remove the temporary copy.
                uploadVideoFail(inPath, jsCallback);
                deleteTempResult("onFailure", templatePathMap.get(inPath));
            }

            @Override
            public void onCancel(IUploaderTask task) {
                uploadVideoFail(inPath, jsCallback);
                deleteTempResult("onCancel", templatePathMap.get(inPath));
            }

            @Override
            public void onWait(IUploaderTask task) {

            }

            @Override
            public void onPause(IUploaderTask task) {

            }

            @Override
            public void onResume(IUploaderTask task) {

            }
        }, null);

        // The cover frame is extracted synchronously on this thread while the video upload
        // proceeds; for content URIs the retriever reads through ctx.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        if (MediaStoreUtil.isContentUri(inPath)) {
            mmr.setDataSource(ctx, Uri.parse(MediaStoreUtil.completeContentUri(inPath)));
        } else {
            mmr.setDataSource(inPath);
        }
        Bitmap bitmap = mmr.getFrameAtTime(0);
        // Example: the plain path "/sdcard/a.mp4" gives "/sdcard/a.mp4_.png"; for a content URI
        // the name is the temporary copy's path plus "_.png".
        String cachePath = tempVideoPath + "_.png";
        releaseRetriever(mmr);
        FileUtil.saveBitmap(bitmap, cachePath);
        Fs2UploadTask task = FileTransportInterface.getInstance().createFs2UploadTask();
        File imageFile = new File(cachePath);
        // compressImage copies the frame to another attachment path and that copy is uploaded, so
        // the "_.png" file can be deleted once the cover upload ends.
        task.setUploadFile(compressImage(ctx, imageFile));
        final String finalCachePath = cachePath;
        task.setCallback(new FileCallback<File, Fs2UploadResult>() {
            @Override
            public void onStart(FileTask task, File file) {
            }

            @Override
            public void onUpdate(FileTask task, File file, long bytesTransferred, long bytesTotal) {
            }

            @Override
            public void onSuccess(FileTask task, File file, Fs2UploadResult result) {
                // The cover URL is recorded only when a callback was given.
                if (jsCallback != null) {
                    updateUploadVideoCoverResult(inPath, result);
                }
                deleteTempResult("uploadCoverSuccess", finalCachePath);
            }

            @Override
            public void onFailure(FileTask task, File file, Throwable cause) {
                // A failed cover only removes the frame file; coverUrl stays unset.
                deleteTempResult("uploadCoverFailure", finalCachePath);
            }
        });
        task.asyncStart();
    }

    /**
     * Uses the same two-upload scheme as uploadVideo but reports to mCallbackFB, and sends the
     * cover through an FB task configured from the JSON parameters.
     */
    public void uploadVideo2FB(Context ctx, String jsonParams, final FakedJsCallback jsCallback) {
        mCallbackFB = jsCallback;
        HashMap jsonParamsFB = null;
        try {
            jsonParamsFB = JsonMapper.json2pojo(jsonParams, HashMap.class);
        } catch (Exception e) {
            //ignore
        }
        if (jsonParamsFB == null) {
            if (jsCallback != null) {
                jsCallback.invoke(buildFailedResponseMap(null, null, "Error"));
            }
            return;
        }
        // The path comes from "videoPath", or from "filePath" when that value is null or empty.
        String videoPath = (String) jsonParamsFB.get("videoPath");
        if (TextUtils.isEmpty(videoPath)) {
            videoPath = (String) jsonParamsFB.get("filePath");
        }
        final String inPath = videoPath;
        mVideoUploadHashMap.remove(inPath);

        String tempVideoPath = inPath;
        if (MediaStoreUtil.isContentUri(inPath)) {
            String dir = AttachManagerInterface.getInstance().getRfqAttachFileManager(ctx)
                    .createAttachmentPath(2);
            tempVideoPath = dir;
        }
        final String destVideoPath = tempVideoPath;

        final HashMap<String, String> templatePathMap = new HashMap<String, String>();
        UploadManager.getInstance().uploadAsync(new IUploaderTask() {
            @Override
            @NonNull
            public String getFilePath() {
                if (MediaStoreUtil.isContentUri(inPath)) {
                    // deal with content url
                    templatePathMap.put(inPath, destVideoPath);
                    if (!MediaStoreUtil.isFilePathExists(destVideoPath)) {
                        try {
                            File cacheFile = new File(destVideoPath);
                            cacheFile.createNewFile();
                        } catch (IOException e) {
                            // TODO: handle
                        }
                    }
                    FileHelper.downloadFile(inPath, destVideoPath);
                    if (!TextUtils.isEmpty(destVideoPath)) {
                        return destVideoPath;
                    }
                }
                return inPath;
            }

            @Override
            @NonNull
            public String getBizType() {
                return "wantu_icbu";
            }

            @Override
            @NonNull
            public String getFileType() {
                return ".mp4";
            }

            @Nullable
            @Override
            public Map<String, String> getMetaInfo() {
                return null;
            }
        }, new ITaskListener() {
            @Override
            public void onStart(IUploaderTask task) {
            }

            @Override
            public void onProgress(IUploaderTask task, int progress) {
                updateProgressForFB(inPath, progress);
            }

            @Override
            public void onSuccess(IUploaderTask task, ITaskResult result) {
                updateUploadVideoResultForFB(inPath, result);
                deleteTempResult("onSuccess", templatePathMap.get(inPath));
            }

            @Override
            public void onFailure(IUploaderTask task, BaseResource reason) {
                // mCallbackFB is read when the failure happens, so if a later FB call has replaced
                // it, that later callback receives this failure.
                uploadVideoFail(inPath, mCallbackFB);
                deleteTempResult("onFailure", templatePathMap.get(inPath));
            }

            @Override
            public void onCancel(IUploaderTask task) {
                uploadVideoFail(inPath, mCallbackFB);
                deleteTempResult("onCancel", templatePathMap.get(inPath));
            }

            @Override
            public void onWait(IUploaderTask task) {

            }

            @Override
            public void onPause(IUploaderTask task) {

            }

            @Override
            public void onResume(IUploaderTask task) {

            }
        }, null);

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        if (MediaStoreUtil.isContentUri(inPath)) {
            mmr.setDataSource(ctx, Uri.parse(MediaStoreUtil.completeContentUri(inPath)));
        } else {
            mmr.setDataSource(inPath);
        }
        Bitmap bitmap = mmr.getFrameAtTime(0);
        String cachePath = tempVideoPath + "_.png";
        releaseRetriever(mmr);
        FileUtil.saveBitmap(bitmap, cachePath);
        // bizCode, host and hostPath from the JSON configure the cover task; a missing key passes
        // null.
        String bizCode = (String)jsonParamsFB.get("bizCode");
        String host = (String)jsonParamsFB.get("host");
        String hostPath = (String)jsonParamsFB.get("hostPath");
        FBUploadTask task = FileTransportInterface.getInstance().createUploadTask(bizCode);
        task.setBizCode(bizCode);
        task.setFileBrokerHost(host);
        task.setFileBrokderHostPath(hostPath);
        File imageFile = new File(cachePath);
        task.setUploadFile(compressImage(ctx, imageFile));
        final String finalCachePath = cachePath;
        task.setCallback(new FileCallback<File, FBUploadResult>() {
            @Override
            public void onStart(FileTask task, File file) {
            }

            @Override
            public void onUpdate(FileTask task, File file, long bytesTransferred, long bytesTotal) {
            }

            @Override
            public void onSuccess(FileTask task, File file, FBUploadResult result) {
                // The URL is recorded and the frame file deleted only while mCallbackFB is set.
                if (mCallbackFB != null) {
                    updateUploadVideoCoverResult(inPath, result.getUrl());
                    deleteTempResult("uploadCoverSuccess", finalCachePath);
                }
            }

            @Override
            public void onFailure(FileTask task, File file, Throwable cause) {
                // Recording "" marks the cover as ended, so updateUploadVideoResultForFB can still
                // send the final response without a cover URL.
                updateUploadVideoCoverResult(inPath, "");
                deleteTempResult("uploadCoverFailure", finalCachePath);
            }
        });
        task.asyncStart();
    }


    /**
     * Plain counterpart of uploadImagesFB, using Fs2 tasks and mCallback. It returns null after a
     * cancel message when the picker returned no list.
     */
    private Boolean uploadImages(Activity activity, int requestCode, Intent intent) {
        ArrayList<String> choosedImages = ImageRouteInterface.getInstance().getPickedImages(requestCode, intent);
        if (choosedImages == null) {
            if (null != mCallback) {
                mCallback.invoke(buildCancelResponseMap());
            }
            return null;
        }
        boolean isCamera = ImageRouteInterface.getInstance().isCameraCapture(requestCode, intent);

        // compress
        final ArrayList<File> toUploadFiles = new ArrayList<File>();
        for (String picked : choosedImages) {
            File pice = new File(picked);
            File toUploadFile = compressImage(activity, pice);
            toUploadFiles.add(toUploadFile);
        }

        // call js
        if (null != mCallback) {
            mCallback.invoke(buildSelectedResponseMap(isCamera, toUploadFiles));
        }

        // upload

        for (File toUploadFile : toUploadFiles) {
            // Each file gets its own task that reports start, success or failure separately, and
            // JS tells the files apart by id.
            Fs2UploadTask task = FileTransportInterface.getInstance().createFs2UploadTask();
            task.setUploadFile(toUploadFile);
            task.setCallback(new FileCallback<File, Fs2UploadResult>() {
                @Override
                public void onStart(FileTask task, File file) {
                    // notify js
                    if (null != mCallback) {
                        mCallback.invoke(buildStartResponseMap(isCamera, file));
                    }
                }

                @Override
                public void onUpdate(FileTask task, File file, long bytesTransferred, long bytesTotal) {

                }

                @Override
                public void onSuccess(FileTask task, File file, Fs2UploadResult result) {
                    // call js
                    if (null != mCallback) {
                        mCallback.invoke(buildSuccessResponseMap(isCamera, file, result));
                    }
                }

                @Override
                public void onFailure(FileTask task, File file, Throwable cause) {
                    // close js with failed status
                    if (null != mCallback) {
                        mCallback.invoke(buildFailedResponseMap(isCamera, file, cause.getMessage()));
                    }
                }

            });
            task.start();
        }
        return isCamera;
    }

}
