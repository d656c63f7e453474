/*
 * Turns an incoming share Intent into a list of SharePojo entries on a background queue, then
 * hands the list to one registered IShareDataAction callback. initShareData stores the callback in
 * a static field and runs createSharePojos off the UI thread. It reports the result through
 * complete, or passes null there on failure. createSharePojos reads the action and MIME type from
 * custom extras. A single send is routed by MIME type to the text, image or file builder; a
 * multiple send is handled for images only. Every builder skips file-scheme URIs inside the app's
 * own data directory when the AB switch forbids sharing private data. clear() drops the callback
 * so that a late result is discarded.
 */
package com.alibaba.hermes.im.share;

import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.hermes.im.util.ImBizAbUtils;
import com.alibaba.im.common.utils.AtmFileUtils;
import com.alibaba.im.common.utils.UriUtils;
import com.alibaba.intl.mediastore.MediaStoreUtil;
import com.alibaba.openatm.util.ImUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.ExecutorRegistry;

/**
 * 买家接管分享事件处理
 */

public class BuyerShareDataPreprocessor {
    private static final String TAG = "BuyerShareDataUtil";
    private static final String NAME = "ShareActivity";
    /**
     * Static callback shared by initShareData, the async success and error handlers, and
     * createShareFilePojo's permission request. Only one can be registered at a time, and clear()
     * sets it back to null.
     */
    private static IShareDataAction shareDataAction;

    /**
     * 分享数据返回
     */
    public interface IShareDataAction{
        /**
         * Receives null when no usable entry was produced or the background job failed, so
         * implementations must handle a null list.
         */
        void complete(List<SharePojo> sharedPojoList);
        boolean isPermissionGranted();
        void requestPermission();
    }

    /**
     * 分享数据对象
     */

    public static class SharePojo {
        public static final int TEXT_TYPE = 0;
        public static final int IMAGE_TYPE = 1;
        public static final int FILE_TYPE = 2;

        /**
         * One of the three type constants. content holds the shared text itself for TEXT_TYPE and
         * a resolved file path for the other two types.
         */
        public int type;
        public String content;
    }

    /**
     * For text/plain, a non-empty EXTRA_TEXT wins; otherwise the stream attachment is treated as a
     * file, so a shared .txt file still comes through.
     */
    private static SharePojo createShareTextPojo(Context context, Intent intent) {
        SharePojo sharePojo = new SharePojo();
        String sharedTextContent = intent.getStringExtra(Intent.EXTRA_TEXT);

        if (!TextUtils.isEmpty(sharedTextContent)) {
            sharePojo.type = SharePojo.TEXT_TYPE;
            sharePojo.content = sharedTextContent;
            return sharePojo;
        } else {
            return createShareTextFilePojo(context, intent);
        }
    }

    /**
     * Returns null only for a private-data URI. A null EXTRA_STREAM is not rejected here and goes
     * to the resolver; an empty content is dropped later in handleSingleSendAction.
     */
    private static SharePojo createShareTextFilePojo(Context context, Intent intent) {
        SharePojo sharePojo = new SharePojo();
        sharePojo.type = SharePojo.FILE_TYPE;

        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null && isShareUriFromPrivateData(context, uri)) {
            return null;
        }
        // On Android 11 (R) and above the path is resolved with getFilePathFromUriFd; older
        // releases use getFilePathFromContentUri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            sharePojo.content = AtmFileUtils.getFilePathFromUriFd(uri, context.getContentResolver());

        } else {
            sharePojo.content = AtmFileUtils.getFilePathFromContentUri(uri, context.getContentResolver());
        }
        return sharePojo;
    }

    /**
     * Same rules as createShareTextFilePojo, but the entry is tagged IMAGE_TYPE.
     */
    private static SharePojo createShareImagePojo(Context context, Intent intent) {
        SharePojo sharePojo = new SharePojo();
        sharePojo.type = SharePojo.IMAGE_TYPE;
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null && isShareUriFromPrivateData(context, uri)) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            sharePojo.content = AtmFileUtils.getFilePathFromUriFd(uri, context.getContentResolver());
        } else {
            sharePojo.content = AtmFileUtils.getFilePathFromContentUri(uri, context.getContentResolver());
        }
        return sharePojo;
    }

    //multi-images
    private static List<SharePojo> createMultipleShareImagePojos(Context context, Intent intent) {
        List<SharePojo> dataList = new ArrayList<>();
        ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uriList != null && uriList.size() > 0) {
            for (Uri uri : uriList) {
                if (uri != null && isShareUriFromPrivateData(context, uri)) {
                    continue;
                }
                SharePojo pojo = new SharePojo();
                pojo.type = SharePojo.IMAGE_TYPE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    pojo.content = AtmFileUtils.getFilePathFromUriFd(uri, context.getContentResolver());

                } else {
                    pojo.content = AtmFileUtils.getFilePathFromContentUri(uri, context.getContentResolver());
                }
                dataList.add(pojo);
            }
        }
        return dataList;
    }

    /**
     * Returns a one-element list only when a builder produced non-empty content, and null
     * otherwise. Other MIME types, such as video/mp4, also give null, so the callback receives
     * complete(null). The caller guarantees that type is non-null.
     */
    private static List<SharePojo> handleSingleSendAction(Context context, String type, Intent intent) {
        SharePojo file = null;
        if ("text/plain".equals(type)) {
            file = createShareTextPojo(context, intent);
        } else if (type.startsWith("image/")) {
            file = createShareImagePojo(context, intent);
        } else if (type.startsWith("application/")) {
            file = createShareFilePojo(context, intent);
        }
        if (file != null && !TextUtils.isEmpty(file.content)) {
            List<SharePojo> fileList = new ArrayList<>();
            fileList.add(file);
            return fileList;
        }
        return null;
    }

    private static List<SharePojo> handleMultipleSendAction(Context context, String type, Intent intent) {
        List<SharePojo> fileList = null;
        if (type.startsWith("image/")) {
            fileList = createMultipleShareImagePojos(context, intent);
        }
        return fileList;
    }

    //create sharePojo from intent
    private static List<SharePojo> createSharePojos(Context context, Intent intent) {
        String action = intent.getStringExtra("externalShareAction");
        String type = intent.getStringExtra("externalShareType");

        if (action == null || type == null) {
            return null;
        }

        if (Intent.ACTION_SEND.equals(action)) {
            return handleSingleSendAction(context, type, intent);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return handleMultipleSendAction(context, type, intent);
        }
        return null;

    }

    //文件分享，获取uri真实路径
    private static SharePojo createShareFilePojo(Context context, Intent intent) {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (uri == null) {
            ImUtils.monitorUT(NAME, new TrackMap("type", "file").addMap("case", "createShareFileUriIsNull"));
            return null;
        }

        //过滤掉内置私有数据
        if (isShareUriFromPrivateData(context, uri)) {
            ImUtils.monitorUT(NAME, new TrackMap("type", "file").addMap("case", "createShareFileUriIsPrivateData").addMap("uri",uri.toString()));
            return null;
        }

        SharePojo pojo = new SharePojo();
        pojo.type = SharePojo.FILE_TYPE;

        if (MediaStoreUtil.isContentUri(uri.toString())) {
            pojo.content = UriUtils.getFileAbsolutePath(context, uri);
        } else if (TextUtils.equals("file", uri.getScheme())) {
            pojo.content = UriUtils.getFileAbsolutePath(context, uri);
            if (shareDataAction != null && !shareDataAction.isPermissionGranted()) {
                shareDataAction.requestPermission();
            }
        } else {
            ImUtils.monitorUT(NAME, new TrackMap("type", "file").addMap("case", "WrongUri").addMap("uri", uri.toString()));
        }
        return pojo;
    }

    /**
     * context is cast to Activity, so it must be one. The callback is stored before the job
     * starts, so a second call replaces the first callback. Exceptions thrown inside
     * createSharePojos are caught and turned into a null result, so the error handler only sees
     * failures outside doJob.
     */
    public static void initShareData(final Context context, final Intent intent, IShareDataAction shareDataAction) {
        BuyerShareDataPreprocessor.shareDataAction = shareDataAction;

        TaskFactory.forActivityJob(((Activity) context), new Job<List<SharePojo>>() {
            @Override
            public List<SharePojo> doJob() throws Exception {
                try {
                    return createSharePojos(context, intent);
                } catch (Exception e) {
                    return null;
                }
            }
        }).success(new Success<List<SharePojo>>() {
            @Override
            public void result(List<SharePojo> sharePojoList) {
                // The static field is read when the result arrives, so calling clear() before the
                // job finishes suppresses delivery.
                if (BuyerShareDataPreprocessor.shareDataAction != null) {
                    BuyerShareDataPreprocessor.shareDataAction.complete(sharePojoList);
                }
            }
        }).error(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
                if (BuyerShareDataPreprocessor.shareDataAction != null) {
                    BuyerShareDataPreprocessor.shareDataAction.complete(null);
                }

            }
        }).fireOn(ExecutorRegistry.getDatabaseQueue());
    }

    public static void clear() {
        shareDataAction = null;
    }

    /**
     * Only file-scheme URIs can count as private, so content URIs always pass. The check runs only
     * while ImBizAbUtils.forbidSharePrivateData() is on. The guarded directory is the parent of
     * getFilesDir(), which also covers sibling folders such as shared_prefs.
     */
    private static boolean isShareUriFromPrivateData(Context context,Uri uri){
        String scheme = uri.getScheme();
        if (!"file".equals(scheme)){
            return false;
        }

        String uriPath = uri.getPath();
        if (uriPath != null){
            if (ImBizAbUtils.forbidSharePrivateData()){
                return isPathInsideDir(uriPath, context.getFilesDir().getParent());
            }
        }

        return false;
    }

    /**
     * Canonical paths resolve ".." segments and symlinks. For example,
     * "/data/user/0/app/files/../shared_prefs/a.xml" becomes
     * "/data/user/0/app/shared_prefs/a.xml", which lies inside "/data/user/0/app". Appending the
     * separator stops "/data/user/0/app2" from matching. An IOException is treated as inside, so
     * the URI is rejected.
     */
    private static boolean isPathInsideDir(String path, String dir) {
        try {
            String canonicalPath = new File(path).getCanonicalPath();
            String canonicalDir = new File(dir).getCanonicalPath();
            return canonicalPath.equals(canonicalDir) || canonicalPath.startsWith(canonicalDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

}
