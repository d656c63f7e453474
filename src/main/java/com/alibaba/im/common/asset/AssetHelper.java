/*
 * Turns a media descriptor string into a usable local path and reports it through LoadListener
 * callbacks, choosing a route by media type. Files and images are handed back as their url. Voice
 * is read from a local path, the download cache, or a new download. Images of type "save" and
 * videos are found in app storage or copied there, and on Android Q and later they can also be
 * added to the gallery through MediaStore. The static startLoadTime is set by load before each
 * dispatch, and track reads it to report cost time in a LoadMsgResource event.
 */
package com.alibaba.im.common.asset;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.fs2.download.Fs2DownloadTask;
import android.alibaba.thallo.file.transport.FileTransportInterface;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.nirvana.core.cache.DiskManager;
import android.nirvana.core.cache.utils.IOUtils;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.network.channel.AbsRequestChannel;
import com.alibaba.intl.android.network.channel.ChannelPool;
import com.alibaba.intl.android.network.core.Request;
import com.alibaba.intl.android.network.core.Response;
import com.alibaba.intl.android.network.exception.ServerStatusException;
import com.alibaba.intl.android.network.task.FileTask;
import com.alibaba.intl.android.network.task.callback.FileCallback;
import com.alibaba.openatm.util.ImLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import unnamed.Md5Utils;

public class AssetHelper {

    private static final String TAG = "AssetHelper";

    /**
     * One value shared by every load, so a newer load resets the start time that an older,
     * still-running load will use when it tracks. getFileAbsolutePath never sets it and measures
     * from the most recent load.
     */
    private static long startLoadTime;

    /**
     * 下载语音
     *
     * @param url             原始url
     * @param progressListener 下载进度
     * @param listener        下载监听
     */
    private static void audio(String url, final ProgressListener progressListener, final LoadListener listener) {

        // url is first tried as a local path; a readable file there is returned unchanged and
        // tracked with channel "local".
        File voiceFile = new File(url);
        if (voiceFile.exists() && voiceFile.canRead()) {
            if (listener != null) {
                listener.onLoad(url);
                track("audio", "local", System.currentTimeMillis() - startLoadTime, voiceFile.length(), 0);
            }
        } else {
            // Otherwise the download cache is checked under the "atm_download_temp" type key for
            // this url; the download task below uses the same file type.
            File file = DiskManager.getInstance().getFile("atm_download_temp", url);
            if (file == null || !file.exists()) {
                //下载音频
                Fs2DownloadTask task = FileTransportInterface.getInstance().createDownloadTask();
                task.setFileType("atm_download_temp");
                task.setDownloadUrl(url);
                task.setCallback(new FileCallback<String, File>() {
                    @Override
                    public void onStart(FileTask task, String taskId) {

                    }

                    @Override
                    public void onUpdate(FileTask task, String taskId, long totalBytes, long writeBytes) {
                        // Progress here is a 0 to 1 fraction: 512 of 2048 bytes gives 0.25.
                        if (progressListener != null) {
                            progressListener.onProgress(1F * writeBytes / totalBytes);
                        }
                    }

                    @Override
                    public void onFailure(FileTask task, String taskId, Throwable throwable) {
                        if (listener != null) {
                            // The message joins the task id and the throwable's message; this path
                            // sends no track event.
                            listener.onFail(taskId + ":" + throwable.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(FileTask task, String taskId, File file) {
                        // A null file or a missing listener is tracked with size 0 and result 4,
                        // and no listener callback is made.
                        if (listener != null && file != null) {
                            listener.onLoad(file.getPath());
                            track("audio", "im", System.currentTimeMillis() - startLoadTime, file.length(), 0);
                        } else {
                            track("audio", "im", System.currentTimeMillis() - startLoadTime, 0, 4);
                        }
                    }
                });
                // The download runs asynchronously, so audio returns before any of the callbacks
                // above.
                task.asyncStart();
            } else {
                // A cached download is returned directly and tracked with channel "url".
                if (listener != null) {
                    listener.onLoad(file.getPath());
                    track("audio", "url", System.currentTimeMillis() - startLoadTime, file.length(), 0);
                }
            }
        }
    }

    /**
     * Accepts null and swallows any exception from close; existsForQ uses it for its Cursor.
     */
    private static void closeQuietly(@Nullable AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignore) {
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    public static boolean existsForQ(Context context, boolean isVideo, String fileName) {
        ContentResolver contentResolver = context.getContentResolver();
        // Videos are looked up in the Video collection and everything else in the Images
        // collection.
        Uri targetUri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // 根据文件名判断文件是否存在
        Cursor cursor = null;
        try {
            // The match is on display name alone, so a file with that name in any folder of the
            // collection counts as present.
            cursor = contentResolver.query(targetUri,
                    new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[]{fileName},
                    null);
            return cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            AssetHelper.closeQuietly(cursor);
        }
    }

    /**
     * 获取文件绝对路径，文件不存在返回null
     *
     * @param mediaIdStr 资源描述id
     * @return 本地文件路径
     */
    public static String getFileAbsolutePath(String mediaIdStr) {
        // Only the app output file is checked, and it must be non-empty; MediaStore is not
        // consulted, so a gallery-only copy gives null.
        Media media = MediaId.parse(mediaIdStr);
        if (media == null || media.url == null) {
            return null;
        }
        String url = media.url;
        String messageId = media.messageId;
        boolean isVideo = "video".equals(media.type);
        String fileName = getFileName(url, messageId, isVideo);
        File file = getOutputFile(fileName, isVideo);
        // Below Q a hit is tracked as "local"; on Q and later a hit is returned without a track
        // event.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (file.exists() && file.length() > 0) {
                track(media.type, "local", System.currentTimeMillis() - startLoadTime, file.length(), 0);
                return file.getAbsolutePath();
            }
        } else {
            if (file.exists() && file.length() > 0) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }


    /**
     * Builds the name used by getFileAbsolutePath and saveImageOrVideo, so both resolve the same
     * file for the same media.
     */
    private static String getFileName(String url, String messageId, boolean isVideo) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        if (TextUtils.isEmpty(messageId)) {
            // Without a message id the url's MD5 stands in, so one url always maps to one file;
            // with message id "123" a video becomes "123.mp4".
            messageId = Md5Utils.md5OfText(url);
        }
        return messageId + (isVideo ? ".mp4" : ".jpg");
    }

    /**
     * 获取文件绝对路径
     *
     * @param fileName 文件名称
     * @param isVideo  是否视频
     * @return 文件绝对路径
     */
    @VisibleForTesting
    public static File getOutputFile(String fileName, boolean isVideo) {
        File file;
        // On Q and later the app-specific external Movies or Pictures folder is used; earlier
        // versions use the shared external storage root plus getSavePath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (isVideo) {
                file = SourcingBase.getInstance().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            } else {
                file = SourcingBase.getInstance().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            }
        } else {
            file = new File(Environment.getExternalStorageDirectory(), getSavePath(isVideo));
        }
        // The folder is created so later FileOutputStream writes into it can open; the mkdirs
        // result is not checked.
        if (!file.exists()) {
            file.mkdirs();
        }
        return new File(file, fileName);
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private static OutputStream getOutputStreamForQ(String fileName, boolean isVideo) throws Exception {

        // Inserts a new MediaStore row with name, MIME type and relative path, then opens a stream
        // to it; the caller must close it, and every call adds another row.
        String mimeType = isVideo ? "video/mp4" : "image/jpeg";
        String path = getSavePath(isVideo);

        ContentResolver resolver = SourcingBase.getInstance().getApplicationContext().getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
        OutputStream outputStream;
        if (isVideo) {
            Uri fileUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            outputStream = resolver.openOutputStream(fileUri);
        } else {
            Uri fileUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            outputStream = resolver.openOutputStream(fileUri);
        }
        return outputStream;
    }

    /**
     * 返回保存路径
     *
     * @param isVideo 是否视频
     * @return sdcard 保存路径
     */
    @VisibleForTesting
    public static String getSavePath(boolean isVideo) {
        // On Q and later these standard folder names serve as MediaStore relative paths; below Q
        // the files go to a "Download" folder under the storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (isVideo) {
                return Environment.DIRECTORY_MOVIES;
            }
            return Environment.DIRECTORY_PICTURES;
        }
        return "Download";
    }

    public static void load(String mediaIdStr, boolean saveToGallery, final ProgressListener progressListener, final LoadListener loadListener) {
        final Media media = MediaId.parse(mediaIdStr);

        // A descriptor that does not parse is reported through onFail and nothing is tracked.
        if (media == null) {
            if (loadListener != null) {
                loadListener.onFail("Parse mediaId failed!");
            }
        } else {
            // Reset before dispatch so every track call below measures from this load.
            startLoadTime = System.currentTimeMillis();
            // Types outside these cases get no callback at all.
            switch (media.type) {
                // Both go to saveImageOrVideo, which treats only "video" as a video, so "save" is
                // stored as a .jpg image.
                case "save":
                case "video":
                    try {
                        saveImageOrVideo(media, saveToGallery, progressListener, loadListener);
                    } catch (Exception e) {
                        if (loadListener != null) {
                            loadListener.onFail(e.getMessage());
                        }
                    }
                    break;
                case "file":
                case "image":
                    // No download is done: the url itself is the result, tracked as "file" or
                    // "imageUrl" only when a listener is present.
                    if (loadListener != null) {
                        loadListener.onLoad(media.url);
                        track("file".equals(media.type) ? "file" : "imageUrl", "url", System.currentTimeMillis() - startLoadTime, 0, 0);
                    }
                    break;
                case "voice":
                    audio(media.url, progressListener, loadListener);
                    break;
            }
        }
    }

    private static void saveImageOrVideo(Media media, boolean saveToGallery, final ProgressListener progressListener, final LoadListener loadListener) throws Exception {
        if (media == null || media.url == null) {
            if (loadListener != null) {
                loadListener.onFail("media or url error!");
            }
            return;
        }

        String url = media.url;
        String messageId = media.messageId;
        boolean isVideo = "video".equals(media.type);
        String fileName = getFileName(url, messageId, isVideo);
        final File file = getOutputFile(fileName, isVideo);
        // A zero-length file counts as missing, so an empty leftover from an earlier write is
        // downloaded again.
        boolean exists = file.exists() && file.length() > 0;

        // Below Q an existing app file is returned at once; otherwise control falls through to the
        // cache copy or the network.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (exists) {
                if (loadListener != null) {
                    loadListener.onLoad(file.getAbsolutePath());
                }
                track(media.type, "local", System.currentTimeMillis() - startLoadTime, file.length(), 0);
                return;
            }
        } else {
            // 以Q广播为准,判断是否存在
            boolean existsInMediaStore = existsForQ(SourcingBase.getInstance().getApplicationContext(), isVideo, file.getName());
            if (saveToGallery) {
                // An item already in the gallery hands back the app file, else its local source.
                File savedFile = exists ? file : new File(media.url);
                // Both checks must pass: with url "/sdcard/a.jpg" present on disk, a gallery hit
                // and no app file, that local path is returned.
                if (existsInMediaStore && savedFile.exists()) {
                    if (ImLog.debug()) {
                        ImLog.dMsg(TAG, "saveImageOrVideo existsForQ. path=" + savedFile.getAbsolutePath() + ",fileName=" + fileName);
                    }
                    if (loadListener != null) {
                        loadListener.onLoad(savedFile.getAbsolutePath());
                    }
                    track(media.type, "local", System.currentTimeMillis() - startLoadTime, savedFile.length(), 0);
                    return;
                }

                // 1. 下载的文件个存储到相册，优先从应用目录拿
                if (exists) {
                    // A non-empty app file is copied into the gallery rather than fetched again.
                    saveImageOrVideoByAppStorage(media, progressListener, loadListener, isVideo, fileName, file);
                    return;
                }
                // Otherwise an item already in the gallery is only downloaded into the app file below.
                saveToGallery = !existsInMediaStore;
            } else if (exists) {
                // 2.按照原有逻辑，保存在本地应用目录
                if (loadListener != null) {
                    loadListener.onLoad(file.getAbsolutePath());
                }
                track(media.type, "local", System.currentTimeMillis() - startLoadTime, file.length(), 0);
                return;
            }
        }

        if (saveToGallery) {
            // 3. 拍摄的留在本地，优先从缓存拿
            File sourceFile = new File(media.url);
            if (sourceFile.exists()) {
                saveImageOrVideoByAppCache(media, progressListener, loadListener, isVideo, fileName, file.getAbsolutePath(), sourceFile);
                return;
            }
        }

        // 4. 网络
        saveImageOrVideoByNetwork(media, saveToGallery, progressListener, loadListener, isVideo, fileName, file);
    }

    /**
     * On Q and later cacheFile goes into a new MediaStore entry; below Q it is copied to savePath.
     */
    public static void saveImageOrVideoByAppCache(final Media media, final ProgressListener progressListener, final LoadListener loadListener, final boolean isVideo, final String fileName, final String savePath, final File cacheFile) {
        // onStart is called before any stream opens, and onEnd runs in finally, so every call
        // pairs them even when opening fails.
        if (progressListener != null) {
            progressListener.onStart();
        }

        FileInputStream inputStream = null;
        OutputStream outputStream = null;
        boolean success = true;
        String error = null;
        try {
            inputStream = new FileInputStream(cacheFile);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                outputStream = getOutputStreamForQ(fileName, isVideo);
            } else {
                outputStream = new BufferedOutputStream(new FileOutputStream(savePath));
            }
            IOUtils.copy(inputStream, outputStream, new IOUtils.ReadCallback() {
                @Override
                public void read(long count) {
                    if (progressListener != null) {
                        // Progress here is a percentage: 250 of 1000 bytes gives 25.
                        progressListener.onProgress((float) (count * 1F / cacheFile.length() * 100F));
                    }
                }
            });
        } catch (Exception e) {
            success = false;
            error = e.getMessage();
        } finally {
            if (progressListener != null) {
                progressListener.onEnd();
            }
            if (loadListener != null) {
                if (success) {
                    // On Q and later the MediaStore entry has no file path to return, so the
                    // source cache path is reported; below Q the new copy is reported.
                    loadListener.onLoad(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? cacheFile.getAbsolutePath() : savePath);
                } else {
                    loadListener.onFail("url:" + media.url + "," + error);
                }
                // Tracked only when a listener exists; 2003 is the failure code here and 0
                // success.
                track(isVideo ? "video" : "originImage", "local", System.currentTimeMillis() - startLoadTime, cacheFile.length(), success ? 0 : 2003);
            }
            // Streams close after the callbacks, so the listener may run before the copy is
            // flushed to disk.
            IOUtils.closeQuietly(inputStream, outputStream);
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private static void saveImageOrVideoByAppStorage(final Media media, final ProgressListener progressListener, final LoadListener loadListener, final boolean isVideo, final String fileName, final File file) {
        if (progressListener != null) {
            progressListener.onStart();
        }

        FileInputStream inputStream = null;
        OutputStream outputStream = null;
        boolean success = true;
        String error = null;
        try {
            inputStream = new FileInputStream(file);
            outputStream = getOutputStreamForQ(fileName, isVideo);
            IOUtils.copy(inputStream, outputStream, new IOUtils.ReadCallback() {
                @Override
                public void read(long count) {
                    if (progressListener != null) {
                        progressListener.onProgress((float) (count * 1F / file.length() * 100F));
                    }
                }
            });
        } catch (Exception e) {
            success = false;
            error = e.getMessage();
        } finally {
            if (progressListener != null) {
                progressListener.onEnd();
            }
            if (loadListener != null) {
                if (success) {
                    loadListener.onLoad(file.getAbsolutePath());
                } else {
                    loadListener.onFail("url:" + media.url + "," + error);
                }
                track(isVideo ? "video" : "originImage", "local", System.currentTimeMillis() - startLoadTime, file.length(), success ? 0 : 2003);
            }
            IOUtils.closeQuietly(inputStream, outputStream);
        }
    }

    /**
     * requestStream runs before the main try; its exceptions end the progress and are rethrown,
     * so the load listener gets no callback here.
     */
    private static void saveImageOrVideoByNetwork(final Media media, final boolean saveToGallery, final ProgressListener progressListener, final LoadListener loadListener, final boolean isVideo, final String fileName, final File file) throws IOException, ServerStatusException {
        if (progressListener != null) {
            progressListener.onStart();
        }
        // The response body is read as a stream, so large videos are copied in chunks rather than
        // held in memory.
        AbsRequestChannel networkChannel = ChannelPool.getInstance().getHttpChannel();
        Request request = new Request(media.url, "GET");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "");
        request.setHeaders(headers);
        Response response;
        try {
            response = networkChannel.requestStream(request);
        } catch (Exception e) {
            if (progressListener != null) {
                progressListener.onEnd();
            }
            if (loadListener != null) {
                track(isVideo ? "video" : "originImage", "url", System.currentTimeMillis() - startLoadTime, 0, 2003);
            }
            throw e;
        }
        // A float so the division below is not integer division: 3000 of 12000 bytes gives 25.
        final float contentLength = response.getContenteLength();

        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean success = true;
        String error = null;
        try {
            inputStream = response.getStream();
            // Writes the app file that getFileAbsolutePath later finds. Gallery saves on Q and later
            // then copy that file into MediaStore.
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            IOUtils.copy(inputStream, outputStream, new IOUtils.ReadCallback() {
                @Override
                public void read(long count) {
                    if (progressListener != null) {
                        progressListener.onProgress((float) (count / contentLength * 100F));
                    }
                }
            });
            // The copy is made from the finished file, so the gallery gets the same bytes the app
            // keeps; this second pass reports no progress.
            if (saveToGallery && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Closing flushes the buffered output before the file is read back; reopening
                // without it could read a truncated file.
                IOUtils.closeQuietly(inputStream, outputStream);
                inputStream = new FileInputStream(file);
                outputStream = getOutputStreamForQ(fileName, isVideo);
                IOUtils.copy(inputStream, outputStream, null);
            }
        } catch (Exception e) {
            success = false;
            error = e.getMessage();
        } finally {
            if (progressListener != null) {
                progressListener.onEnd();
            }
            if (loadListener != null) {
                if (success) {
                    // The app file path is returned even after a gallery save, matching what
                    // getFileAbsolutePath will return later.
                    loadListener.onLoad(file.getAbsolutePath());
                } else {
                    loadListener.onFail("url:" + media.url + "," + error);
                }
                track(isVideo ? "video" : "originImage", "url", System.currentTimeMillis() - startLoadTime, file.length(), success ? 0 : 2003);
            }
            IOUtils.closeQuietly(inputStream, outputStream);
            // A failed download or gallery copy deletes the app file, so the existence checks
            // never take a partial file as cached.
            if (!success) {
                file.delete();
            }
        }
    }

    /**
     * Sends one LoadMsgResource event with the current user id; result is 0 on success, else the
     * code passed in.
     */
    private static void track(String type, String channel, long costTime, long size, int result) {
        BusinessTrackInterface.getInstance().onCustomEvent("LoadMsgResource", new TrackMap("type", type)
                .addMap("userId", MemberInterface.getInstance().getUserId())
                .addMap("channel", channel)
                .addMap("costTime", costTime)
                .addMap("size", size)
                .addMap("result", result));
    }
}
