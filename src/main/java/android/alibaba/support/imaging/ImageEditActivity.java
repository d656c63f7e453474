/*
 * Hosts the image editor, opened through the image_edit route or the two start helpers. loadBitmap
 * puts a local or remote bitmap into the ImgView, and toolbar callbacks for mode, undo, color,
 * clip and text forward to that view. onDoneClick writes the edited bitmap as JPEG in a job on the
 * default queue. The caller gets RESULT_OK with the save path, source path and a CacheFile only
 * after a write succeeds. Every other exit reports RESULT_CANCELED. The inherited fields mImgView
 * and mPageTrackInfo are the state these callbacks share.
 */
package android.alibaba.support.imaging;

import android.alibaba.image.sdk.pojo.CacheFile;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.imaging.core.ImgMode;
import android.alibaba.support.imaging.view.ImgView;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.nirvana.core.cache.DiskManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.intl.android.picture.ScrawlerManager;
import com.alibaba.intl.android.picture.loader.IImageLoader;
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;
import com.alibaba.intl.mediastore.MediaStoreUtil;
import com.alibaba.intl.stream.InputStreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.ExecutorHolder;
import unnamed.FileHelper;
import unnamed.ScreenUtil;
import unnamed.StickerText;

@RouteScheme(scheme_host = "image_edit")
public final class ImageEditActivity extends ImageEditBaseActivity {

    /**
     * These extra keys are used by the start intents and the result intent. EXTRA_IMAGE_SAVE_PATH
     * and EXTRA_IMAGE_SOURCE_PATH travel in both directions.
     */
    public static final String EXTRA_IMAGE_SOURCE_PATH = "IMAGE_SOURCE_PATH";
    public static final String EXTRA_IMAGE_SAVE_PATH = "IMAGE_SAVE_PATH";
    public static final String EXTRA_IMAGE_REMOTE_URL = "IMAGE_REMOTE_URL";
    public static final String EXTRA_IMAGE_SAVE_CACHE_FILE = "IMAGE_SAVE_CACHE_FILE";
    public static final String EXTRA_IMAGE_SOURCE_PAGE = "source";

    /**
     * Opens the editor on a local file. If savePath is null or empty, onDoneClick builds one from
     * the source file name in DiskManager's app_temp directory.
     */
    public static void startLocal(Activity activity, String path, String savePath, int requestCode) {
        Intent intent = new Intent(activity, ImageEditActivity.class);
        intent.putExtra(EXTRA_IMAGE_SOURCE_PATH, path);
        intent.putExtra(EXTRA_IMAGE_SAVE_PATH, savePath);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the editor on a URL. loadBitmap uses the URL only when neither the source path nor an
     * existing save file gives a local path.
     */
    public static void startRemote(Activity activity, String remoteUrl, String savePath, int requestCode) {
        Intent intent = new Intent(activity, ImageEditActivity.class);
        intent.putExtra(EXTRA_IMAGE_REMOTE_URL, remoteUrl);
        intent.putExtra(EXTRA_IMAGE_SAVE_PATH, savePath);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCancelClick() {
        // Finishing without setResult gives the caller the default RESULT_CANCELED with no data.
        finish();
    }

    @Override
    public boolean loadBitmap(final ImgView imgView) {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        String localPath = intent.getStringExtra(EXTRA_IMAGE_SOURCE_PATH);
        String saveFilePath = intent.getStringExtra(EXTRA_IMAGE_SAVE_PATH);
        // A save file that already exists wins over the source, so the editor shows that earlier
        // output instead of the original image.
        if (!TextUtils.isEmpty(saveFilePath) && MediaStoreUtil.isFilePathExists(saveFilePath)) {
            localPath = saveFilePath;
        }
        if (!TextUtils.isEmpty(localPath)) {

            int requiredWidth = 0;
            int requiredHeight = 0;
            InputStream input = null;
            try {
                input = InputStreamUtil.openStream(localPath);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the image's width and height without allocating
                // pixels. Any IOException or SecurityException leaves both sizes at 0.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(input, null, options);
                requiredWidth = options.outWidth;
                requiredHeight = options.outHeight;
            } catch (IOException e) {
                //ignore
            } catch (SecurityException e) {
                //ignore
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        //ignore
                    }
                }
            }
            int maxWidth = ScreenUtil.getScreenWidth(this);
            int maxHeight = ScreenUtil.getScreenHeight(this);
            // Both sides are replaced together. If either side is larger than the screen or
            // unknown, both become the screen size. For example, a 4000x3000 image on a 1080x2340
            // screen is requested at 1080x2340, while an 800x600 image stays 800x600.
            if (requiredWidth > maxWidth || requiredHeight > maxHeight || 0 == requiredHeight || 0 == requiredWidth) {
                //using maxWidth and maxHeight instead
                requiredWidth = maxWidth;
                requiredHeight = maxHeight;
            }

            BasicImageLoaderParams params = new BasicImageLoaderParams(ScrawlerManager.wrapFile(localPath));
            params.setMaxRequiredWidth(requiredWidth);
            params.setMaxRequiredHeight(requiredHeight);//强制本次不走cache
            params.skipCache();

            ScrawlerManager.loadBitmap(params, new IImageLoader.FetchedListener() {
                @Override
                public void onSuccess(BasicImageLoaderParams params, Bitmap bitmap) {
                    imgView.setImageBitmap(bitmap);
                }

                @Override
                public void onFailed(BasicImageLoaderParams params, String url, Throwable t) {

                }
            });
        } else {
            String remoteUrl = intent.getStringExtra(EXTRA_IMAGE_REMOTE_URL);
            if (TextUtils.isEmpty(remoteUrl)) {
                return false;
            }
            // The remote branch passes only the URL, so none of the size limits or skipCache from
            // the local branch are set here.
            ScrawlerManager.loadBitmap(remoteUrl, new IImageLoader.FetchedListener() {
                @Override
                public void onSuccess(BasicImageLoaderParams params, Bitmap bitmap) {
                    imgView.setImageBitmap(bitmap);
                }

                @Override
                public void onFailed(BasicImageLoaderParams params, String url, Throwable t) {

                }
            });
        }
        return true;
    }

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    @Override
    public void onDoneClick() {
        final Intent intent = getIntent();
        if (null != intent) {
            String tempSavePath = intent.getStringExtra(EXTRA_IMAGE_SAVE_PATH);
            // Without a path from the caller, the file name is the source name plus the type from
            // getMimeTypeByName, with jpg as the fallback. If DiskManager returns null,
            // tempSavePath stays null or empty and the FileOutputStream below throws. That
            // exception is caught, and the editor ends with RESULT_CANCELED.
            if (TextUtils.isEmpty(tempSavePath)) {
                String sourcePath = intent.getStringExtra(EXTRA_IMAGE_SOURCE_PATH);
                String fileName = FileHelper.getFileName(sourcePath);
                String fmt = FileHelper.getMimeTypeByName(fileName);
                if (TextUtils.isEmpty(fmt)) {
                    fmt = "jpg";
                }
                fileName += "." + fmt;
                File tempFile = DiskManager.getInstance().getFile("app_temp", fileName);
                if (null != tempFile) {
                    tempSavePath = tempFile.getPath();
                }
            }
            // Copied into a final local so the anonymous Job can capture it.
            final String savePath = tempSavePath;
            Job<Object> saveBitmap = new Job<Object>() {
                @Override
                public Object doJob() {
                    Bitmap saveBitmap = mImgView.saveBitmap();
                    if (null != saveBitmap) {
                        FileOutputStream output = null;
                        boolean saved = false;
                        try {
                            output = new FileOutputStream(savePath);
                            // The output is always JPEG at quality 80. saved becomes true only if
                            // compress returns true and flush does not throw.
                            boolean compressed = saveBitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
                            output.flush();
                            saved = compressed;
                        } catch (Exception e) {
                            //ignore
                        } finally {
                            try {
                                if (null != output) {
                                    output.close();
                                }
                            } catch (IOException e) {
                                // A failed close overrides a successful compress, so the write is
                                // treated as failed and the caller gets RESULT_CANCELED.
                                saved = false;
                            }
                        }
                        // The bitmap is recycled on both paths because nothing uses it after the
                        // write.
                        if (!saved) {
                            saveBitmap.recycle();
                            setResult(RESULT_CANCELED);
                            finish();
                            return null;
                        }
                        // Only a complete write reaches here, so RESULT_OK is sent with the
                        // written file.
                        CacheFile cacheFile = new CacheFile();
                        cacheFile.setAssetPath(savePath);
                        // The size is read back from disk after close, so it matches the bytes
                        // actually written to savePath.
                        cacheFile.setFileSize(new File(savePath).length());
                        saveBitmap.recycle();
                        Intent data = new Intent();
                        data.putExtra(EXTRA_IMAGE_SAVE_PATH, savePath);
                        data.putExtra(EXTRA_IMAGE_SOURCE_PATH, getIntent().getStringExtra(EXTRA_IMAGE_SOURCE_PATH));
                        data.putExtra(EXTRA_IMAGE_SAVE_CACHE_FILE, cacheFile);
                        setResult(RESULT_OK, data);

                        finish();
                    } else {
                        // A null bitmap from saveBitmap also closes the editor as cancelled.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                    return null;
                }
            };
            // forFragmentActivityJob ties the job to this activity, and submit runs it on
            // ExecutorHolder's default queue.
            TaskFactory.forFragmentActivityJob(this, saveBitmap).submit(ExecutorHolder.getDefaultQueue());
        } else {
            // With no intent there is no save path to report, so the editor closes as cancelled.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onModeClick(ImgMode mode) {
        ImgMode originMode = mImgView.getMode();
        // Clicking the active mode again toggles it off to NONE. Only entering CLIP switches the
        // op display to 1 here.
        if (originMode == mode) {
            mode = ImgMode.NONE;
        }
        mImgView.setMode(mode);
        updateModeUI();
        if (mode == ImgMode.CLIP) {
            setOpDisplay(1);
        }
    }

    @Override
    public void onUndoClick() {
        ImgMode mode = mImgView.getMode();
        // Undo only applies in DOODLE or MOSAIC. Any other mode ignores the click.
        if (mode == ImgMode.DOODLE) {
            mImgView.undoDoodle();
        } else if (mode == ImgMode.MOSAIC) {
            mImgView.undoMosaic();
        }
    }

    @Override
    public void onColorChanged(int color) {
        mImgView.setPenColor(color);
    }

    @Override
    public void onDoneClipClick() {
        mImgView.doClip();
        ImgMode mode = mImgView.getMode();
        // The mode is re-read after doClip, so the op display goes back to 0 unless the view is
        // still in CLIP.
        setOpDisplay(mode == ImgMode.CLIP ? 1 : 0);
    }

    @Override
    public void onResetClipClick() {
        mImgView.resetClip();
    }

    @Override
    public void onCancelClipClick() {
        mImgView.cancelClip();
        ImgMode mode = mImgView.getMode();
        // As in onDoneClipClick, the op display follows the mode the view reports after the
        // cancel.
        setOpDisplay(mode == ImgMode.CLIP ? 1 : 0);
    }

    @Override
    public void onRotateClipClick() {
        mImgView.doRotate();
    }

    @Override
    public void onTextLayerDone(StickerText textLayer) {
        mImgView.addStickerText(textLayer);
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Built on the first call under the act_image_edit page name and cached in mPageTrackInfo
        // for later calls.
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("act_image_edit");
            mPageTrackInfo.setEnableBehavix(false);
        }
        return mPageTrackInfo;
    }
}
