/*
 * Bridges a web page's "takePhoto" and "confirmUploadPhoto" bridge actions to the system camera
 * and gallery. For "takePhoto", execute runs a runtime permission check and initTakePhoto parses
 * the page's JSON into mParams; takePhoto then opens the camera, the album picker or a two-choice
 * popup, and each path starts an activity with request code 4001, 4002 or 4003. onActivityResult
 * maps each code back to a picture file and hands it to zoomPicAndCallback, which writes or copies
 * it into the cache directory on a background task. takePhotoSuccess then either uploads it
 * through a lazily created WVUploadService (type 1) or returns url and localPath to the page.
 * mCallback, mParams and mLocalPath are per-request fields that the next request overwrites, so
 * every result reaches the most recent callback.
 */
package android.alibaba.support.hybird.plugin.windvane;

import android.Manifest;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.base.listener.OnPermissionResultListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.taobao.windvane.config.a;
import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVDeniedRunnable;
import android.taobao.windvane.jsbridge.WVResult;
import android.taobao.windvane.jsbridge.api.WVCamera;
import android.taobao.windvane.jsbridge.api.WVUploadService;
import android.taobao.windvane.jsbridge.utils.WVUtils;
import android.taobao.windvane.util.ImageTool;
import android.taobao.windvane.view.PopupWindowController;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CacheFileInfo;
import unnamed.FileCopyUtil;
import unnamed.FileHelper;
import unnamed.ImageTool_ICBU;
import unnamed.UriFileUtil;
import unnamed.CacheManager;
import unnamed.LanguageUtil;
import unnamed.ReflectUtil;
import unnamed.DigestUtil;
import unnamed.AppEnvironment;
import unnamed.PermissionRequester;
import unnamed.MediaPermissionUtil;
import unnamed.PathUtil;
import unnamed.WVLog;

/**
 * WindVane bridge plugin; one instance serves one web view, which is read through mWebView and
 * mContext.
 */
public class HybridWVCamera extends WVApiPlugin {
    private static final String TAG = "WVCamera";
    /**
     * Virtual URL prefix. Appending the current milliseconds gives each picture its own localUrl,
     * and the MD5 hex of that URL is used as the picture's file name in the cache directory.
     */
    public static final String LOCAL_IMAGE = "//127.0.0.1/wvcache/photo.jpg?_wvcrc=1&t=";
    /**
     * Static, so it is shared by every instance. registerUploadService sets it and upload() reads
     * it to build the service by reflection.
     */
    private static String uploadServiceClass = null;
    /**
     * Static and public, yet initTakePhoto overwrites it on each accepted call ("maxLength",
     * default 1024), so the last page to call sets the zoom limit for all instances.
     */
    public static int maxLength = 1024;
    private static String multiActivityClass = null;
    private WVUploadService uploadService;
    private PopupWindowController mPopupController;
    /**
     * Options of the current request. initTakePhoto replaces it, and album results work on copies
     * of it so that each picture can get its own localUrl.
     */
    private WVCamera.UploadParams mParams;
    /**
     * Receives every error, success and "WVPhoto.Event.takePhotoSuccess" event, including those
     * fired later from background tasks and activity results.
     */
    private WVCallBackContext mCallback = null;
    /**
     * Full path of the file the camera is told to write, or the target chosen by takePhotoPlus. It
     * is kept in a field because the camera result intent carries no path, and case 4001 of
     * onActivityResult reads it back.
     */
    private String mLocalPath = null;
    /**
     * Time of the last initTakePhoto call made while alive. It is updated even when a call is
     * rejected, which gives the one-second throttle.
     */
    private long lastAccess = 0;
    private boolean useCN = false;
    private boolean isLocalization = true;
    /**
     * Set when the parameter JSON cannot be parsed. execute and takePhoto stop when it is true,
     * and the error has already been sent by then. It is cleared only by a call that passes the
     * throttle.
     */
    private boolean mInitFailed = false;
    private ParentBaseActivity mBaseActivity = null;
    /**
     * These labels serve both as popup button texts and as the tags compared on click. takePhoto
     * may replace them with localized or English texts before the popup is built.
     */
    private String[] mPopupMenuTags = {"拍照", "从相册选择"};

    /**
     * Dispatches popup clicks by comparing the clicked view's tag with the current label entries.
     * Any other view, such as the cancel button, reports CANCELED_BY_USER to the current callback.
     */
    protected View.OnClickListener popupClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            mPopupController.f();
            WVResult retError = new WVResult();
            if (mPopupMenuTags[0].equals(v.getTag())) {
                openCamara();
            } else if (mPopupMenuTags[1].equals(v.getTag())) {
                chosePhoto();
            } else {
                retError.addData("msg", "CANCELED_BY_USER");
                WVLog.warn("WVCamera", "take photo cancel, and callback.");
                mCallback.error(retError);
            }

        }
    };

    /**
     * buttonContentOpt
     *
     * 按钮文案优化
     * popup弹窗的文案优化为 本地化文案
     *
     */
    private void buttonContentOpt() {
        try {
            // The controller's layout is read from its private field "popupLayout" by reflection.
            // A missing field, a wrong type or a null layout throws, and the catch below leaves
            // the buttons unchanged.
            ViewGroup popupLayout = (ViewGroup) ReflectUtil.getFieldValue(mPopupController, "popupLayout");
            View childView;
            for (int i=0; i<popupLayout.getChildCount(); ++i) {
                 childView = popupLayout.getChildAt(i);
                if (childView instanceof Button) {
                    Button button = (Button)childView;
                    // All-caps is turned off on every button, but only the button whose text is
                    // the Chinese or English cancel label is given the app's localized cancel
                    // string.
                    button.setAllCaps(false);
                    if ("取消".contentEquals(button.getText()) || "Cancel".contentEquals(button.getText())) {
                        button.setText(SourcingBase.getInstance().getApplicationContext().getString(R.string.common_cancel));
                    }
                }
            }
        }catch (Throwable e){
        }
    }

    /**
     * Requests storage/media permissions first only when the page set reducePermission and a.d.F0
     * is true. Otherwise the album opens at once, since execute has already asked for the full
     * permission list in that case.
     */
    private void chosePhoto() {
        if (mParams.reducePermission && a.d.F0) {
            List<String> permissionList = MediaPermissionUtil.buildMediaPermissionList(getContext(), false, true);

            final String[] arr = permissionList.toArray(new String[permissionList.size()]);

            // Prefers the host activity's own permission flow when the context is a
            // ParentBaseActivity, and falls back to PermissionRequester otherwise. A denial in
            // either path reports NO_PERMISSION to mCallback.
            if (getBaseActivity() != null) {

                getBaseActivity().checkPermission(new OnPermissionResultListener() {
                    @Override
                    public void onSucceed(String[] permissions) {
                        chosePhotoInternal();
                    }

                    @Override
                    public void onFailed(String[] permissions) {
                        new WVDeniedRunnable(mCallback, "NO_PERMISSION").run();

                    }

                    @Override
                    public void onNotAskAgain(String[] permissions) {

                    }
                }, arr);
            } else {
                PermissionRequester.with(mContext, arr)
                        .onGranted(new Runnable() {
                            @Override
                            public void run() {
                                chosePhotoInternal();
                            }
                        })
                        .onDenied(new WVDeniedRunnable(mCallback, "NO_PERMISSION"))
                        .request();
            }
        } else {
            chosePhotoInternal();
        }
    }

    /**
     * Starts the picker that matches the selection mode. The request code chosen here decides
     * which branch of onActivityResult handles the result.
     */
    private void chosePhotoInternal() {
        WVLog.debug(TAG, "start to pick photo from system album.");
        Intent intent;
        int requestCode;
        // Multiple selection is on only for the exact string "1". An empty or absent value, or any
        // other value, uses the single-image system picker.
        if ("1".equals(mParams.mutipleSelection)) {
            // 如果从相册多选返回url
            if (!mContext.getPackageName().equals("com.taobao.taobao")){
                // Multi-selection depends on an activity reached through a fixed deep link, so it
                // is rejected with an error before anything is started when the host package name
                // differs from the expected one.
                WVResult retError = new WVResult();
                retError.addData("msg", "mutipleSelection only support in taobao!");
                mCallback.error(retError);
                return;
            }
            requestCode = 4003;
            intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse("taobao://go/ImgFileListActivity"));
            // maxSelect comes from the page and is 0 when the key is absent, because optInt's
            // default is 0.
            intent.putExtra("maxSelect", mParams.maxSelect);
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            requestCode = 4002;
        }

        // startActivityForResult needs an Activity, so nothing is launched when the context is any
        // other kind of Context.
        if (mContext instanceof Activity) {
            try {
                ((Activity) mContext).startActivityForResult(intent, requestCode);
                // notify WVCameraFilter
                Intent callIntent = new Intent("WVCameraFilter");
                // The broadcast tells local listeners that a picker was launched, and carries the
                // hashCode of the launching web view under "from-webview-id".
                callIntent.putExtra("from-webview-id", mWebView.hashCode());
                LocalBroadcastManager.getInstance(AppEnvironment.appContext).sendBroadcast(callIntent);
            } catch (Throwable e) {
                // Any Throwable from launching, such as no app handling the intent, ends here.
                // Because the broadcast sits after the launch in the same try, a failed launch
                // sends no broadcast.
                WVResult retError = new WVResult();
                retError.setResult("ERROR_STARTACTIVITY");
                retError.addData("msg", "ERROR_STARTACTIVITY");
                mCallback.error(retError);
            }
        }
    }

    /**
     * Checks containment on canonical paths, so ".." segments and symbolic links are resolved
     * before comparing. Adding a trailing separator stops sibling names from matching: with base
     * "/data/cache", "/data/cache/a.jpg" passes but "/data/cachex/a.jpg" and "/data/cache" itself
     * fail. A null argument or an IOException returns false.
     */
    private static boolean isInsideDir(String path, String baseDir) {
        if (path == null || baseDir == null) {
            return false;
        }
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Caches the context as a ParentBaseActivity on first success. While the context is some other
     * type it returns null and checks again on each call.
     */
    private ParentBaseActivity getBaseActivity() {
        if (mBaseActivity == null) {
            if (mContext != null && mContext instanceof ParentBaseActivity) {
                mBaseActivity = (ParentBaseActivity) mContext;
            }
        }
        return mBaseActivity;
    }

    /**
     * Parses the page's options into a fresh mParams, but only while isAlive is true; otherwise it
     * changes nothing.
     */
    private void initTakePhoto(WVCallBackContext callback, String paramsString) {
        if (isAlive) {
            long now = System.currentTimeMillis();
            long interval = now - lastAccess;
            lastAccess = now;
            // Calls less than one second apart are dropped, for example a call at 5000 ms after
            // one at 4500 ms. Since lastAccess was already moved to 5000, a steady burst keeps
            // being dropped. A dropped call leaves mCallback, mParams and mInitFailed from the
            // previous request untouched.
            if (interval < 1000) {
                WVLog.warn(TAG, "takePhoto, call this method too frequent,  " + interval);
                return;
            }
            mCallback = callback;
            mInitFailed = false;
            mParams = new WVCamera().new UploadParams();
            try {
                JSONObject jsonObject = new JSONObject(paramsString);
                // type defaults to 1, which makes takePhotoSuccess upload the picture instead of
                // only returning its paths.
                mParams.type = jsonObject.optInt("type", 1);
                mParams.mode = jsonObject.optString("mode");
                mParams.v = jsonObject.optString("v");
                mParams.bizCode = jsonObject.optString("bizCode");
                mParams.extraData = jsonObject.optString("extraData");
                mParams.extraInfo = jsonObject.optJSONObject("extraInfo");
                mParams.identifier = jsonObject.optString("identifier");
                mParams.maxSelect = jsonObject.optInt("maxSelect");
                mParams.mutipleSelection = jsonObject.optString("mutipleSelection");
                mParams.needZoom = jsonObject.optBoolean("needZoom", true);
                // Single pictures are always treated as the last one. Only the multi-select branch
                // of onActivityResult sets this to false on its copies.
                mParams.isLastPic = true;

                mParams.needLogin = jsonObject.optBoolean("needLogin", false);
                mParams.needBase64 = jsonObject.optBoolean("needBase64", false);
                mParams.reducePermission = jsonObject.optBoolean("reducePermission", false);

                // These three values are plugin-wide settings rather than fields of mParams.
                // maxLength is static, so its value carries over to other instances.
                maxLength = jsonObject.optInt("maxLength", 1024);
                useCN = jsonObject.optBoolean("lang", false);
                isLocalization = jsonObject.optBoolean("localization", true);
                // localUrl is taken only when the key is present. Otherwise it keeps whatever a
                // new UploadParams holds until openCamaraInternal or an album result assigns one.
                if (jsonObject.has("localUrl")) {
                    mParams.localUrl = jsonObject.optString("localUrl");
                }
            } catch (Exception e) {
                // A malformed JSON string reports HY_PARAM_ERR with the raw parameters and sets
                // the flag that stops the caller.
                mInitFailed = true;
                WVLog.error(TAG, "takePhoto fail, params: " + paramsString);
                WVResult retError = new WVResult();
                retError.setResult("HY_PARAM_ERR");
                retError.addData("msg", "PHOTO_INIT_ERROR ,params:" + paramsString);
                mCallback.error(retError);
            }
        }
    }

    /**
     * Probes access by opening and releasing the default camera. Any Throwable, such as a denied
     * permission, a camera held by another app or no camera at all, reports false.
     */
    private boolean isHasCamaraPermission() {
        boolean result;
        try {
            Camera mCamera = Camera.open();
            mCamera.release();
            result = true;
        } catch (Throwable e) {
            result = false;
        }
        return result;
    }

    /**
     * Same permission gate as chosePhoto, except that the list also includes CAMERA. With no gate,
     * the camera opens directly and relies on the probe in openCamaraInternal.
     */
    private void openCamara() {
        if (mParams.reducePermission && a.d.F0) {
            List<String> permissionList = MediaPermissionUtil.buildMediaPermissionList(getContext(), false, true, Manifest.permission.CAMERA);

            final String[] arr = permissionList.toArray(new String[permissionList.size()]);

            if (getBaseActivity() != null) {

                getBaseActivity().checkPermission(new OnPermissionResultListener() {
                    @Override
                    public void onSucceed(String[] permissions) {
                        openCamaraInternal();
                    }

                    @Override
                    public void onFailed(String[] permissions) {
                        new WVDeniedRunnable(mCallback, "NO_PERMISSION").run();

                    }

                    @Override
                    public void onNotAskAgain(String[] permissions) {

                    }
                }, arr);
            } else {
                PermissionRequester.with(mContext, arr)
                        .onGranted(new Runnable() {
                            @Override
                            public void run() {
                                openCamaraInternal();
                            }
                        })
                        .onDenied(new WVDeniedRunnable(mCallback, "NO_PERMISSION"))
                        .request();
            }
        } else {
            openCamaraInternal();
        }
    }

    private void openCamaraInternal() {
        // A failed probe reports NO_PERMISSION and never reaches the intent. The null check guards
        // against a probe that runs before any callback was stored.
        if (!isHasCamaraPermission()) {
            if (mCallback != null) {
                WVResult errorResult = new WVResult();
                errorResult.addData("msg", "NO_PERMISSION");
                mCallback.error(errorResult);
            }
            return;
        }

        WVLog.debug(TAG, "start to open system camera.");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each shot gets a new localUrl, for example LOCAL_IMAGE followed by the current millis,
        // so each shot also gets a new cache file name.
        mParams.localUrl = LOCAL_IMAGE + System.currentTimeMillis();
        String path = CacheManager.getInstance().getCacheDir(true);
        if (path != null) {
            File localPath = new File(path);
            if (!localPath.exists()) {
                localPath.mkdirs();
            }
            // The camera writes straight to this file. onActivityResult later passes it to
            // zoomPicAndCallback as both source and destination.
            mLocalPath = path + File.separator + DigestUtil.md5HexOfString(mParams.localUrl);

            Uri photoUri = FileHelper.getUriForFile(mContext, new File(mLocalPath));

            // A null URI means no shareable URI could be made for the cache file, so the camera is
            // not started and CAMERA_OPEN_ERROR is reported.
            if (photoUri == null) {
                WVResult errorResult = new WVResult();
                errorResult.addData("msg", "image uri is null,check provider auth");
                errorResult.setResult("CAMERA_OPEN_ERROR");
                mCallback.error(errorResult);
                return;
            }

            // With EXTRA_OUTPUT the camera saves the full image to the given URI, so the result
            // intent does not need to carry the picture.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.putExtra("from", mWebView.hashCode());
            if (mContext instanceof Activity) {
                ((Activity) mContext).startActivityForResult(intent, 4001);
            }

            // notify WVCameraFilter
            Intent callIntent = new Intent("WVCameraFilter");
            callIntent.putExtra("from-webview-id", mWebView.hashCode());
            LocalBroadcastManager.getInstance(AppEnvironment.appContext).sendBroadcast(callIntent);
        } else {
            if (mCallback != null) {
                WVResult errorResult = new WVResult();
                errorResult.addData("msg", "NO_CACHEDIR");
                errorResult.setResult("CAMERA_OPEN_ERROR");
                mCallback.error(errorResult);
            }
        }
    }

    /**
     * A null argument is ignored, so these registrations can be replaced but not cleared.
     */
    public static void registerMultiActivity(Class<? extends Activity> cls) {
        if (cls != null) {
            multiActivityClass = cls.getName();
        }
    }

    public static void registerMultiActivityName(String cls) {
        if (cls != null) {
            multiActivityClass = cls;
        }
    }

    /**
     * Only the class name is stored. upload() creates the instance through its no-argument
     * constructor on first use.
     */
    public static void registerUploadService(Class<? extends WVUploadService> cls) {
        if (cls != null) {
            uploadServiceClass = cls.getName();
        }
    }

    /**
     * Runs on the background task started by zoomPicAndCallback, after the picture file has been
     * written or copied.
     */
    private void takePhotoSuccess(String path, final WVCamera.UploadParams params) {
        if (1 == params.type) {
            String localPath = CacheManager.getInstance().getCacheDir(true);
            // Uploads only files whose canonical path lies under the cache directory. Any other
            // path reports PIC_PATH_ERROR instead of uploading.
            if (isInsideDir(path, localPath)) {
                params.filePath = path;
                upload(params);
            } else {
                WVResult retError = new WVResult();
                retError.setResult("PIC_PATH_ERROR");
                retError.addData("msg", "PIC_PATH_ERROR");
                mCallback.error(retError);
            }
        } else {
            WVResult retValue = new WVResult();
            retValue.setSuccess();

            // multiple select
            if ("1".equals(params.mutipleSelection)) {
                // Earlier pictures of a multi-selection return here without a callback, so the
                // page receives one success, from the last picture, holding the images array.
                if (!params.isLastPic) {
                    return;
                }
                // images is null for single picks, and then the single url and localPath are
                // returned instead.
                if (params.images == null) {
                    retValue.addData("url", params.localUrl);
                    retValue.addData("localPath", path);
                    if (params.needBase64) {
                        // base64Data is added only when needBase64 is set and a bitmap comes back;
                        // a null bitmap still gives a success without that field.
                        Bitmap bitmap = ImageTool.c(path, 1024);
                        if (bitmap != null) {
                            retValue.addData("base64Data", WVUtils.bitmapToBase64(bitmap));
                        }
                    }
                } else {
                    retValue.addData("images", params.images);
                }

                mCallback.success(retValue);
            } else {
                retValue.addData("url", params.localUrl);
                retValue.addData("localPath", path);
                if (params.needBase64) {

                    Bitmap bitmap = ImageTool.c(path, 1024);
                    if (bitmap != null) {
                        retValue.addData("base64Data", WVUtils.bitmapToBase64(bitmap));
                    }
                }
                WVLog.debug(TAG, "url:" + params.localUrl + " localPath:" + path);
                mCallback.success(retValue);
            }

            if (WVLog.isDebugEnabled()) {
                WVLog.debug(TAG, "pic not upload and call success, retString: " + retValue.toJsonString());
            }
        }
    }

    /**
     * Turns a source picture into the cache file at localPath and then reports it. With zoom, the
     * picture is decoded, scaled to maxLength and oriented, and the bitmap is later written as
     * JPEG. Without zoom, the file is only copied, or used in place when both paths are equal.
     */
    @SuppressLint("NewApi")
    private void zoomPicAndCallback(final String picturePath, final String localPath, final WVCamera.UploadParams params,
                                    final Uri imageUri) {
        Bitmap bitmap = null;
        try {
            if (mParams.needZoom) {
                int direction = 0;
                // On Android 10 and later, a content URI from the picker is read through the
                // resolver. Without a URI, as for camera shots and multi-selection, the file path
                // is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && imageUri != null) {
                    direction = ImageTool_ICBU.readOrientation(mContext, imageUri);
                    bitmap = ImageTool_ICBU.decodeZoomedBitmap(mContext, imageUri, maxLength);
                } else {
                    direction = ImageTool_ICBU.readOrientationFromPath(picturePath);
                    bitmap = ImageTool_ICBU.decodeZoomedBitmapFromPath(picturePath, maxLength);
                }

                // A picture that cannot be decoded stops here with READ_FILE_ERROR. The background
                // task is never started, so no success event follows.
                if (bitmap == null) {
                    WVResult retError = new WVResult();
                    retError.addData("msg", "Failed to read file : " + picturePath);
                    retError.setResult("READ_FILE_ERROR");
                    mCallback.error(retError);
                    return;
                }

                // The orientation is read from the source before decoding, because the decoded
                // bitmap has no metadata of its own.
                bitmap = ImageTool.j(bitmap, maxLength);
                bitmap = ImageTool.d(bitmap, direction);
            } else {
                // In this branch the bitmap stays null, so the background task skips the JPEG
                // write and only reports the copied file.
                if (!localPath.equals(picturePath)) {
                    // copy picture
                    File destFile = new File(localPath);
                    if (!destFile.exists()) {
                        destFile.createNewFile();
                    }

                    File sourceFile = new File(picturePath);
                    if (!sourceFile.exists()) {
                        WVResult retError = new WVResult();
                        retError.addData("msg", "Failed to read file : " + picturePath);
                        retError.setResult("READ_FILE_ERROR");
                        mCallback.error(retError);
                        return;
                    }

                    boolean isCopyOk = false;
                    // The URI copy is used on Android 10 and later when a picker URI exists, and
                    // the plain file copy otherwise. Either returning false reports
                    // COPY_FILE_ERROR.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && imageUri != null) {
                        isCopyOk = UriFileUtil.copyUriToFile(mContext, imageUri, destFile);
                    } else {
                        isCopyOk = FileCopyUtil.copyFile(sourceFile, destFile);
                    }

                    if (!isCopyOk) {
                        WVResult retError = new WVResult();
                        retError.addData("msg", "Failed to copy file!");
                        retError.setResult("COPY_FILE_ERROR");
                        mCallback.error(retError);
                        return;
                    }
                }
            }

            // write picture to cache
            final CacheFileInfo fileParams = new CacheFileInfo();
            // The name is the MD5 of localUrl. Every caller builds localPath from the same MD5
            // under the same cache directory, so the JPEG written here lands at the path that is
            // reported.
            fileParams.fileName = DigestUtil.md5HexOfString(params.localUrl);
            fileParams.mimeType = "image/jpeg";
            // The expiry is 30 days ahead, at 86,400,000 ms per day.
            fileParams.expireTime = System.currentTimeMillis() + 30 * 86400000L;

            if (WVLog.isDebugEnabled()) {
                WVLog.debug(TAG, "write pic to file, name: " + fileParams.fileName);
            }

            // 注意下这个异步任务里的变量已经发生了变化，需注意
            final Bitmap writeBitmap = bitmap;
            // the async task now owns the bitmap and recycles it
            bitmap = null;
            // AsyncTask.execute(Runnable) uses AsyncTask's shared serial executor, so the pictures
            // of one multi-selection are written and reported in the order they were submitted,
            // and the last one comes last.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    WVResult retError = new WVResult();
                    if (writeBitmap != null) {
                        byte[] bytes = {0};

                        // CacheManager receives the file info, with its name and expiry, and a
                        // one-byte array. The JPEG is then written to the file of the same name in
                        // the cache directory, and FileOutputStream truncates it first.
                        CacheManager.getInstance().writeToFile(fileParams, bytes);

                        OutputStream out = null;

                        try {
                            out = new FileOutputStream(
                                    new File(CacheManager.getInstance().getCacheDir(true), fileParams.fileName));
                            writeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                        } catch (Exception e) {
                            WVLog.error(TAG, "fail to create bitmap file");
                            retError.addData("msg", "fail to create bitmap file");
                            retError.setResult("CREATE_BITMAP_ERROR");
                            mCallback.error(retError);
                            return;
                        } finally {
                            // The task owns the bitmap, so it recycles it whether the compress
                            // succeeds or fails.
                            if (writeBitmap != null && !writeBitmap.isRecycled()) {
                                writeBitmap.recycle();
                            }

                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (Exception e) {
                                // ignore exception
                            }
                        }
                    }
                    // takePhotoSuccess is called in both the zoom and the copy case. The event
                    // below then fires for every picture, including the non-last pictures of a
                    // multi-selection.
                    takePhotoSuccess(localPath, params);

                    // call user callback
                    retError.setSuccess();
                    retError.addData("url", params.localUrl);
                    retError.addData("localPath", localPath);
                    WVLog.debug(TAG, "url:" + params.localUrl + " localPath:" + localPath);
                    mCallback.fireEvent("WVPhoto.Event.takePhotoSuccess", retError.toJsonString());
                }
            });

        } catch (Exception e) {
            // fail to write bitmap
            WVResult retError = new WVResult();
            retError.addData("reason", "write photo io error.");
            retError.setResult("WRITE_PHOTO_ERROR");
            mCallback.error(retError);
            WVLog.error(TAG, "write photo io error.");
        } finally {
            // A bitmap is still held here only when the method left before handing it to the task,
            // so it is freed here and never twice.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * 用户确认提交的图片
     */
    public synchronized void confirmUploadPhoto(final WVCallBackContext callback, String paramsString) {
        // Uploads a file the page already holds a path for, without opening the camera or gallery.
        mCallback = callback;

        WVCamera.UploadParams params = new WVCamera().new UploadParams();
        String path;
        try {
            JSONObject jsonObject = new JSONObject(paramsString);
            // "path" is required: getString throws when it is missing, and the catch reports
            // HY_PARAM_ERR with the exception message.
            path = jsonObject.getString("path");

            params.identifier = jsonObject.optString("identifier");
            params.v = jsonObject.optString("v");
            params.bizCode = jsonObject.optString("bizCode");
            params.extraInfo = jsonObject.optJSONObject("extraInfo");

        } catch (Exception e) {
            WVLog.error(TAG, "confirmUploadPhoto fail, params: " + paramsString);
            WVResult retError = new WVResult();
            retError.setResult("HY_PARAM_ERR");
            retError.addData("msg", "PARAM_ERROR :" + e.getMessage());
            mCallback.error(retError);
            return;
        }

        String localPath = CacheManager.getInstance().getCacheDir(true);
        // The same cache-directory containment check as takePhotoSuccess, so only files this
        // plugin placed under the cache directory can be uploaded.
        if (!isInsideDir(path, localPath)) {
            mCallback.error(new WVResult("HY_PARAM_ERR"));
        } else {
            params.filePath = path;
            upload(params);
        }
    }

    /**
     * Returns true for the two handled actions and false for any other action. For "takePhoto",
     * any Throwable is swallowed and true is still returned.
     */
    @Override
    public boolean execute(final String action, final String params, final WVCallBackContext callback) {
        if (TextUtils.equals("takePhoto", action)) {
            try {
                // The full list, media permissions plus CAMERA, is built up front for the branches
                // that ask before takePhoto.
                List<String> permissionList = MediaPermissionUtil.buildMediaPermissionList(getContext(), false, true, Manifest.permission.CAMERA);

                final String[] arr = permissionList.toArray(new String[permissionList.size()]);

                // When a.d.F0 is true, the parameters are parsed here first. takePhoto then skips
                // parsing, so each request is parsed only once.
                if (a.d.F0) {
                    isAlive = true;
                    initTakePhoto(callback, params);
                    if (mInitFailed) {
                        // The parse error was already sent by initTakePhoto, so the action counts
                        // as handled.
                        return true;
                    }
                    // With reducePermission, no permission is asked for here; openCamara and
                    // chosePhoto later ask only for what the chosen mode needs.
                    if (mParams.reducePermission) {
                        takePhoto(callback, params);
                    } else {
                        if (getBaseActivity() != null) {

                            getBaseActivity().checkPermission(new OnPermissionResultListener() {
                                @Override
                                public void onSucceed(String[] permissions) {
                                    // isAlive is set again inside the grant callbacks because
                                    // initTakePhoto does nothing while it is false.
                                    isAlive = true;
                                    takePhoto(callback, params);
                                }

                                @Override
                                public void onFailed(String[] permissions) {
                                    new WVDeniedRunnable(callback, "NO_PERMISSION").run();

                                }

                                @Override
                                public void onNotAskAgain(String[] permissions) {

                                }
                            }, arr);
                        } else {
                            PermissionRequester.with(mContext, arr)
                                    .onGranted(new Runnable() {
                                        @Override
                                        public void run() {
                                            isAlive = true;
                                            takePhoto(callback, params);
                                        }
                                    })
                                    .onDenied(new WVDeniedRunnable(callback, "NO_PERMISSION"))
                                    .request();
                        }
                    }
                } else {
                    // When a.d.F0 is false, permissions come first and takePhoto parses the
                    // parameters itself after they are granted.
                    if (getBaseActivity() != null) {

                        getBaseActivity().checkPermission(new OnPermissionResultListener() {
                            @Override
                            public void onSucceed(String[] permissions) {
                                isAlive = true;
                                takePhoto(callback, params);
                            }

                            @Override
                            public void onFailed(String[] permissions) {
                                new WVDeniedRunnable(callback, "NO_PERMISSION").run();

                            }

                            @Override
                            public void onNotAskAgain(String[] permissions) {

                            }
                        }, arr);
                    } else {
                        PermissionRequester.with(mContext, arr)
                                .onGranted(new Runnable() {
                                    @Override
                                    public void run() {
                                        isAlive = true;
                                        takePhoto(callback, params);
                                    }
                                })
                                .onDenied(new WVDeniedRunnable(callback, "NO_PERMISSION"))
                                .request();
                    }
                }
            } catch (Throwable e) {
            }
        } else if (TextUtils.equals("confirmUploadPhoto", action)) {
            confirmUploadPhoto(callback, params);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Maps each request code started by this plugin to a picture file. All three branches report
     * cancellation as CANCELED_BY_USER on the current callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (WVLog.isDebugEnabled()) {
            WVLog.debug(TAG, "takePhoto callback, requestCode: " + requestCode + ";" + "resultCode: "
                    + resultCode);
        }

        WVResult retError = new WVResult();
        switch (requestCode) {
            case 4001:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote to mLocalPath, so source and destination are the same file.
                    // The null URI makes zoomPicAndCallback decode from the path.
                    zoomPicAndCallback(mLocalPath, mLocalPath, mParams, null);
                } else {
                    WVLog.warn(TAG, "call takePhoto fail. resultCode: " + resultCode);
                    retError.addData("msg", "CANCELED_BY_USER");
                    mCallback.error(retError);
                }
                break;

            case 4002:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    String picturePath = null;
                    Uri imageUri = null;

                    imageUri = intent.getData();
                    if (imageUri != null) {
                        // File URIs give the path directly. Other URIs are resolved through the
                        // MediaStore DATA column, and the cursor is closed in every case.
                        if ("file".equalsIgnoreCase(imageUri.getScheme())) {
                            picturePath = imageUri.getPath();
                        } else {
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            Cursor cursor = mContext.getContentResolver().query(imageUri, filePathColumn, null, null, null);
                            try {
                                if (cursor != null && cursor.moveToFirst()) {
                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    picturePath = cursor.getString(columnIndex);
                                } else {
                                    WVLog.warn(TAG, "pick photo fail, Cursor is empty, imageUri: " + imageUri.toString());
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    }

                    // Only an existing file goes on. The copy of mParams gets a fresh localUrl,
                    // and the destination is the cache file named by its MD5, which keeps the
                    // picked file separate from the picture itself.
                    if (PathUtil.fileExists(picturePath)) {
                        WVCamera.UploadParams params = new WVCamera().new UploadParams(mParams);
                        params.localUrl = LOCAL_IMAGE + System.currentTimeMillis();
                        zoomPicAndCallback(picturePath, CacheManager.getInstance().getCacheDir(true) + File.separator + DigestUtil.md5HexOfString(params.localUrl),
                                params, imageUri);
                    } else {
                        WVLog.warn(TAG, "pick photo fail, picture not exist, picturePath: " + picturePath);
                        retError.addData("msg", "Failed to read file : " + picturePath);
                        retError.setResult("READ_FILE_ERROR");
                        mCallback.error(retError);
                    }
                } else {
                    WVLog.warn(TAG, "call pick photo fail. resultCode: " + resultCode);
                    retError.addData("msg", "CANCELED_BY_USER");
                    mCallback.error(retError);
                }
                break;

            case 4003:
                // A missing extras bundle or "fileList" entry means the user left the picker
                // without a choice.
                if (intent == null || intent.getExtras() == null || intent.getExtras().get("fileList") == null) {
                    retError.addData("msg", "CANCELED_BY_USER");
                    mCallback.error(retError);
                    return;
                }
                ArrayList<String> list = (ArrayList) intent.getExtras().get("fileList");
                int size = list.size();
                if (size == 0) {
                    retError.addData("msg", "CANCELED_BY_USER");
                    mCallback.error(retError);
                    return;
                }
                // Finds the index of the last existing file, for example index 1 in the list
                // [missing, b, missing]. If no file exists, the error names the final entry of the
                // list.
                int lastIndex = -1;
                for (int j = 0; j < size; ++j) {
                    if (PathUtil.fileExists(list.get(j))) {
                        lastIndex = j;
                    }
                }
                if (lastIndex < 0) {
                    retError.addData("msg", "Failed to read file : " + list.get(size - 1));
                    retError.setResult("READ_FILE_ERROR");
                    mCallback.error(retError);
                    return;
                }
                JSONArray array = new JSONArray();
                for (int i = 0; i < size; ++i) {
                    String path = list.get(i);
                    if (PathUtil.fileExists(path)) {

                        // Each existing file gets its own copy of the parameters and its own
                        // localUrl, and so its own cache file name.
                        WVCamera.UploadParams paramsFromPage = new WVCamera().new UploadParams(mParams);
                        paramsFromPage.localUrl = LOCAL_IMAGE + System.currentTimeMillis();
                        String localPath = CacheManager.getInstance().getCacheDir(true) + File.separator + DigestUtil.md5HexOfString(paramsFromPage.localUrl);

                        JSONObject singleImg = new JSONObject();
                        try {
                            singleImg.put("url",paramsFromPage.localUrl);
                            singleImg.put("localPath",localPath);
                            array.put(singleImg);

                            WVLog.debug(TAG, "url:" + paramsFromPage.localUrl + " localPath:" + localPath);
                        }catch (Exception e) {
                        }

                        // Only the last existing file gets the images array, which holds url and
                        // localPath of every existing file up to it. All earlier pictures are marked
                        // not-last so takePhotoSuccess skips them.
                        if (i == lastIndex) {
                            // last photo
                            paramsFromPage.images = array;
                        } else {
                            paramsFromPage.isLastPic = false;
                        }
                        // The same JSONArray object keeps growing during the loop, so the images
                        // array given to the last picture holds every existing file by the time it
                        // is reported.
                        zoomPicAndCallback(path, localPath,
                                paramsFromPage, null);
                        // short pause between pictures
                        try {
                            // Blocks the calling thread for 100 ms per picture. The pause also
                            // puts the next picture's localUrl, and so its file name, in a later
                            // millisecond than this one's.
                            Thread.sleep(100);
                        }catch (Exception e){
                        }

                    } else {
                        WVLog.warn(TAG, "pick photo fail, picture not exist, picturePath: "
                                + path);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 拍照入口
     */
    public synchronized void takePhoto(WVCallBackContext callback, String paramsString) {
        // Parses here only when execute has not already done so, which is the case when a.d.F0 is
        // false.
        if (!a.d.F0) {
            initTakePhoto(callback, paramsString);
        }
        if (mInitFailed) {
            return;
        }

        // The soft keyboard is hidden so that it does not cover the camera, the picker or the
        // popup.
        if (mContext instanceof Activity) {
            // 关闭键盘
            View view = ((Activity) mContext).getWindow().peekDecorView();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        // 打开系统相机
        if ("camera".equals(mParams.mode)) {
            openCamara();
        } else if ("photo".equals(mParams.mode)) {
            chosePhoto();
        } else {
            try {
                // 国际化文案处理
                if (isLocalization) {
                    // The localized texts are applied first. On a non-Chinese device, the fixed
                    // English texts below replace them unless the page passed lang=true.
                    mPopupMenuTags[0] = SourcingBase.getInstance().getApplicationContext()
                            .getString(R.string.take_pictures);
                    mPopupMenuTags[1] = SourcingBase.getInstance().getApplicationContext()
                            .getString(R.string.select_from_album);
                }
                if (!LanguageUtil.isChinese() && !useCN) {
                    mPopupMenuTags[0] = "Take pictures";
                    mPopupMenuTags[1] = "Select from album";
                }
                // 弹出系统菜单：拍摄/从相册选择
                if (mPopupController == null) {
                    mPopupController = new PopupWindowController(mContext, mWebView.getView(),
                            mPopupMenuTags, popupClickListener);
                }
                buttonContentOpt(); // 按钮文案优化
                mPopupController.i();
            } catch (Exception e) {
                // Popup failures are only logged, so the page gets no callback in that case.
                WVLog.warn(TAG, e.getMessage());
            }
        }
    }

    /**
     * 拍照后处理
     *
     * @param path
     * @param paramsString
     */
    public void takePhotoPlus(WVCallBackContext callback, String path, String paramsString) {
        // A null argument is only logged and no callback is made.
        if (callback == null || path == null || paramsString == null) {
            WVLog.error(TAG, "takePhotoPlus fail, params error");
            return;
        }

        // Parsing still requires isAlive and obeys the one-second throttle. A dropped call leaves
        // the previous mParams in use.
        initTakePhoto(callback, paramsString);

        mLocalPath = mParams.needZoom ? CacheManager.getInstance().getCacheDir(true) + File.separator
                + DigestUtil.md5HexOfString(mParams.localUrl) : path;

        // Without zoom the given path is used in place; with zoom the JPEG is reported at the
        // cache file named from localUrl.
        zoomPicAndCallback(path, mLocalPath, mParams, null);
    }

    /**
     * Creates the upload service on first use, only if the registered class implements
     * WVUploadService, and keeps it for later uploads. If no class is registered or creation
     * fails, doUpload is not called.
     */
    public void upload(WVCamera.UploadParams params) {
        if (uploadService == null && uploadServiceClass != null) {
            try {
                Class<WVUploadService> originClass = WVUploadService.class;
                Class<?> uploadServiceImpl = Class.forName(uploadServiceClass);
                if (originClass.isAssignableFrom(uploadServiceImpl)) {
                    uploadService = (WVUploadService) uploadServiceImpl.newInstance();
                    uploadService.initialize(this.mContext, mWebView);
                }
            } catch (Exception e) {
                WVLog.error(TAG, "create upload service error: " + uploadServiceClass + ". " + e.getMessage());
            }
        }

        if (uploadService != null) {
            // The upload reports to mCallback, which is the callback of the most recent request.
            uploadService.doUpload(params, mCallback);
        }
    }
}
