/*
 * Caches images in an app-private directory and copies them to the shared picture gallery.
 * downloadImage reports a cached file at once when getImageFile(key) exists with non-zero length.
 * Otherwise it starts an asynchronous download whose success callback hands the downloaded file to
 * copyFile, which writes it under a temporary name, renames it into the cache and reports the
 * path. buildFileName and buildUniqueFileName derive cache names, and getTempDir creates the cache
 * directory on every call. copyImageToGallery writes through MediaStore on Android 10 and later,
 * and to the public Pictures directory before that.
 */
package unnamed;

import android.alibaba.support.base.activity.toolbox.tools.ImageDownloadLoadListener;
import android.alibaba.support.base.activity.toolbox.tools.ImageDownloadProgressListener;
import android.alibaba.support.fs2.download.Fs2DownloadTask;
import android.alibaba.thallo.file.transport.FileTransportInterface;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.nirvana.core.cache.utils.IOUtils;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.network.task.FileTask;
import com.alibaba.intl.android.network.task.callback.FileCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageCacheUtils {

    /**
     * 将图片保存到缓存目录
     */
    public static void downloadImage(String url, String key, @Nullable ImageDownloadProgressListener progressListener, ImageDownloadLoadListener downloadLoadListener) throws IOException {
        // Without a result listener nothing could observe the outcome, so the method returns
        // before touching the cache or starting a download.
        if (downloadLoadListener == null) {
            return;
        }

        // A cache hit needs both existence and a non-zero length; an empty leftover file counts as
        // missing and is downloaded again.
        final File destFile = getImageFile(key);
        if (destFile.exists() && destFile.length() > 0) {
            downloadLoadListener.onLoad(destFile.getAbsolutePath());
            return;
        }

        if (progressListener != null) {
            progressListener.onStart();
        }

        // The task gets its file type, URL and callback before asyncStart; the callback runs when
        // the transfer ends, after this method has already returned.
        Fs2DownloadTask downloadTask = FileTransportInterface.getInstance().createDownloadTask();
        downloadTask.setFileType("atm_download_temp");
        downloadTask.setDownloadUrl(url);
        downloadTask.setCallback(new FileCallback<String, File>() {
            @Override
            public void onStart(FileTask fileTask, String downloadUrl) {
                if (progressListener != null) {
                    progressListener.onStart();
                }
            }

            @Override
            public void onSuccess(FileTask fileTask, String downloadUrl, File downloadedFile) {
                // copyFile deletes the downloaded file afterwards and itself calls onLoad or
                // onFail, so this branch reports nothing on success.
                if (downloadedFile != null) {
                    ImageCacheUtils.copyFile(downloadedFile, destFile, key, progressListener, downloadLoadListener);
                } else {
                    downloadLoadListener.onFail("downloadedFile is null");
                }
            }

            @Override
            public void onFailure(FileTask fileTask, String downloadUrl, Throwable e) {
                downloadLoadListener.onFail(downloadUrl + ":" + e.getMessage());
            }

            // Progress is current divided by total, and values above 0.98 are held back so that
            // 1.0 comes only from copyFile once the file is in the cache; 49 of 50 gives 0.98 and
            // is sent, while 99 of 100 gives 0.99 and is dropped.
            @Override
            public void onUpdate(FileTask fileTask, String downloadUrl, long total, long current) {
                if (progressListener != null) {
                    float percent = (float) current / total;
                    if (percent <= 0.98) {
                        progressListener.onProgress(percent);
                    }
                }
            }
        });
        downloadTask.asyncStart();
    }

    /**
     * 通过产品id和产品下载地址拼接出文件名
     */
    public static String buildFileName(String productId, String imgUrl, String suffix) {
        // An empty URL or the literal text "null" falls back to a hash-based name built from
        // productId.
        if (TextUtils.isEmpty(imgUrl) || "null".equals(imgUrl)) {
            return buildUniqueFileName(productId, suffix);
        }

        // Only the part before the first dot is kept: "abc123.jpg" gives "abc123" and "a.b.c"
        // gives "a"; a string with no dot, or whose first dot is at index 0, is used whole.
        final String fileSplitChar = ".";
        int dotIndex = imgUrl.indexOf(fileSplitChar);
        String md5 = dotIndex > 0 ? imgUrl.substring(0, dotIndex) : imgUrl;

        // The prefix depends on isBuyerApp, so the same URL gives different names in the two app
        // roles; the result is prefix + stem + "_" + suffix.
        String prefix = SourcingBase.getInstance().getRuntimeContext().isBuyerApp() ? "Alibaba" : "Supplier";
        return prefix + md5 + "_" + suffix;
    }

    /**
     * 判断图片是否已被缓存
     *
     * @return 如果已在缓存中，返回对应的缓存文件路径，否则返回null
     */
    @Nullable
    public static String getCachedFilePath(String key) {
        // Uses the same non-empty rule as downloadImage, so a zero-length file gives null.
        File cacheFile = getImageFile(key);
        if (cacheFile.exists() && cacheFile.length() > 0) {
            return cacheFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * 获取缓存目录
     */
    public static File getTempDir() {
        // Both the files directory and its download subdirectory are created when absent, so
        // callers can build paths under the result without preparing directories first.
        File filesDir = SourcingBase.getInstance().getApplicationContext().getFilesDir();
        if (!(filesDir.exists())) {
            filesDir.mkdirs();
        }
        File tempDir = new File(filesDir, "atm_download_temp");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return tempDir;
    }

    /**
     * 根据产品id获取对应的缓存图片文件
     */
    public static File getImageFile(String key) {
        // Cache files are named key + ".jpg" whatever the image format, so the key alone must tell
        // images apart.
        final File tempDir = ImageCacheUtils.getTempDir();
        File file = new File(tempDir, key + ".jpg");
        return file;
    }

    /**
     * 根据产品id获取缓存图片的临时文件
     */
    public static File getTempFile(String key) {
        // The in-progress copy sits beside the final file under key + "_tmp.jpg", so the rename in
        // copyFile stays within one directory.
        final File tempDir = ImageCacheUtils.getTempDir();
        File file = new File(tempDir, key + "_tmp.jpg");
        return file;
    }

    /**
     * 将文件拷贝到目标文件
     *
     * @param srcFile 源头文件
     * @param destFile 目标文件
     * @param key 保存为缓存文件名使用的前缀
     * @param progressListener 进度监听
     * @param saveToCacheLoadListener 缓存加载结果监听
     */
    public static void copyFile(File srcFile, File destFile, String key, ImageDownloadProgressListener progressListener, ImageDownloadLoadListener saveToCacheLoadListener) {
        // A leftover temporary file from an earlier attempt is removed so the new copy starts
        // empty.
        File tmpOutputFile = ImageCacheUtils.getTempFile(key);
        if (tmpOutputFile.exists()) {
            tmpOutputFile.delete();
        }

        FileInputStream fileInputStream = null;
        BufferedOutputStream outputStream = null;
        // success starts true and is cleared only by an exception, so a copy that completes
        // without throwing counts as success.
        boolean success = true;
        String errorMessage = "";
        try {
            fileInputStream = new FileInputStream(srcFile);
            outputStream = new BufferedOutputStream(new FileOutputStream(tmpOutputFile));
            IOUtils.copy(fileInputStream, outputStream, new IOUtils.ReadCallback() {
                @Override
                public void read(long l) {

                }
            });
            // The buffered stream is flushed before the rename so every byte reaches the temporary
            // file before it takes destFile's name, keeping half-written data off the cache path.
            outputStream.flush();
            tmpOutputFile.renameTo(destFile);

        } catch (Exception e) {
            success = false;
            errorMessage = e.getMessage();
        } finally {
            // The source is deleted whether the copy succeeded or failed, so callers must not
            // reuse srcFile after this call.
            srcFile.delete();

            // The final 1.0 progress and onEnd are sent only on success, completing the progress
            // that was capped at 0.98 during the download.
            if (progressListener != null && success) {
                progressListener.onProgress(1.0f);
                progressListener.onEnd();
            }

            if (saveToCacheLoadListener != null) {
                if (success) {
                    saveToCacheLoadListener.onLoad(destFile.getAbsolutePath());
                } else {
                    saveToCacheLoadListener.onFail("url:" + srcFile.getAbsolutePath() + "," + errorMessage);
                }
            }

            // Streams are closed last, after the listeners have been called.
            IOUtils.closeQuietly(fileInputStream, outputStream);
        }
    }

    /**
     * 图片保存为Gallery的jpg格式
     */
    public static void saveAsJpeg(String key, String fileAbsolutePath) {
        // Delegates with a JPEG mime type and a "jpg" suffix; the boolean result is dropped.
        ImageCacheUtils.copyImageToGallery(key, fileAbsolutePath, "image/jpeg", "jpg");
    }

    /**
     * 拷贝图片
     *
     * @param key 产品id
     * @param cachedFileAbsulatePath 本地图片的存储路径
     * @param mimeType 图片的mime类型
     * @param fileSuffix 图片的后缀
     * @return 是否成功保存到Gallery
     */
    public static boolean copyImageToGallery(String key, String cachedFileAbsulatePath, String mimeType, String fileSuffix) {
        FileInputStream fileInputStream = null;
        OutputStream outputStream = null;
        boolean success = false;
        try {
            fileInputStream = new FileInputStream(cachedFileAbsulatePath);

            // On Android 10 and later the image goes through MediaStore with the key as display
            // name; earlier versions write key + "." + suffix into the public Pictures directory,
            // using "jpg" when the suffix is empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                outputStream = createMediaStoreStream(key, mimeType);
            } else {
                fileSuffix = TextUtils.isEmpty(fileSuffix) ? "jpg" : fileSuffix;

                File destFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), key + "." + fileSuffix);
                outputStream = new BufferedOutputStream(new FileOutputStream(destFile));
            }
            // A null stream counts as failure; the finally block still closes the input stream.
            if (outputStream == null) {
                return false;
            }
            IOUtils.copy(fileInputStream, outputStream, new IOUtils.ReadCallback() {
                @Override
                public void read(long l) {

                }
            });
            // success is set only after the full copy, so any exception makes the method return
            // false.
            success = true;
        } catch (Exception e) {
            return false;
        } finally {
            IOUtils.closeQuietly(fileInputStream, outputStream);
        }
        return success;
    }

    /**
     * 使用bitmap信息，完成文件的保存
     */
    public static void saveBitmapToCache(Bitmap result, String productId, String imgUrl, String suffix) {
        // The name comes from buildFileName, so the same product and URL map to the same file, and
        // an existing non-empty file is left untouched.
        String fileName = buildFileName(productId, imgUrl, suffix);

        File cacheFile = ImageCacheUtils.getImageFile(fileName);
        if (cacheFile.exists() && cacheFile.length() > 0) {
            return;
        }

        try {
            FileOutputStream out = new FileOutputStream(cacheFile);
            // The bitmap is compressed as PNG, where the quality value 100 has no effect because
            // PNG is lossless; an IOException ends the method without telling the caller.
            result.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            MediaScannerConnection.scanFile(SourcingBase.getInstance().getApplicationContext(), new String[]{cacheFile.getAbsolutePath()},
                    new String[]{"image/jpeg"}, null);
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * 构建唯一的ID
     */
    @NonNull
    public static String buildUniqueFileName(String key, String suffix) {
        // An empty key is replaced by the current time in milliseconds, giving a fresh name per
        // call; the name's hashCode goes through Math.abs, so a hash of -42 becomes 42.
        String name = TextUtils.isEmpty(key) ? String.valueOf(System.currentTimeMillis()) : key;
        String prefix = SourcingBase.getInstance().getRuntimeContext().isBuyerApp() ? "Alibaba" : "Supplier";
        return prefix + Math.abs(name.hashCode()) + "_" + suffix;
    }

    /**
     * Android 10 及以上统一使用 MediaStore 保存图片
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static OutputStream createMediaStoreStream(String key, String mimeType) throws Exception {
        Context context = SourcingBase.getInstance().getApplicationContext();
        ContentResolver resolver = context.getContentResolver();

        // Display name, mime type (image/jpeg when empty) and the Pictures relative path describe
        // the new entry; insert creates it and openOutputStream returns the stream for its bytes.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, key);
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "image/jpeg";
        }
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri uri = resolver.insert(collection, values);
        return resolver.openOutputStream(uri);
    }

    /**
     * 查找本地已有的图片
     * @return 不为null表示本地已有的图片的地址
     */
    public static String findCachedImagePath(final String productId, final String md5, final String mimeType) {
        // mimeType is passed as buildFileName's suffix, so the lookup only matches files saved
        // with that same value as their suffix.
        final String cachedFileName = buildFileName(productId, md5, mimeType);

        File cacheFile = getImageFile(cachedFileName);
        if (cacheFile.exists() && cacheFile.length() > 0) {
            String imagePath = cacheFile.getAbsolutePath();
            return imagePath;
        }
        return null;
    }
}
