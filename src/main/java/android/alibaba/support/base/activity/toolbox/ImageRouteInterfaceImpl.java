/*
 * Implements the image routing interface by forwarding each call to the picker, preview, gallery
 * and editor activities, or to the intent and item helpers, so callers depend only on the
 * interface. Launch methods start an activity for a result under a request code. The result
 * readers later take the returned Intent and pull out picked paths, edited-image maps or the info
 * map. Nullable Integer and Boolean arguments are turned into 0 and false before forwarding,
 * because the target start methods take primitives. Several overloads meet at one shared start or
 * build call with fixed defaults, such as a close time of 0L or sorting off.
 */
package android.alibaba.support.base.activity.toolbox;

import android.alibaba.image.base.ImageRouteInterface;
import android.alibaba.image.sdk.pojo.CacheFile;
import android.alibaba.image.sdk.pojo.CommonImagePickerModel;
import android.alibaba.image.sdk.pojo.GalleryBrowserParam;
import android.alibaba.image.sdk.pojo.ImageActionProvider;
import android.alibaba.image.sdk.pojo.ImageVideoItem;
import android.alibaba.image.sdk.pojo.VideoPickerModel;
import android.alibaba.support.imaging.ImageEditActivity;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ImageEditIntents;
import unnamed.ImageVideoItemManager;

public class ImageRouteInterfaceImpl extends ImageRouteInterface {

    @Override
    public void startImagePreviewFromFragment(@NonNull Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Integer selection, Integer totalSize) {
        // A null selection or total size becomes 0, so a null selection opens the preview at index
        // 0; unboxing a null Integer straight into an int parameter would throw
        // NullPointerException.
        ActivityImagePreview.start(fragment, reqCode, sourcePage, images, selection == null ? 0 : selection, totalSize == null ? 0 : totalSize);
    }

    @Override
    public void startImagePicker(@NonNull Activity activity, int reqCode, String[] imgPaths, int places) {
        ActivityImagePicker.start(activity, reqCode, imgPaths, places);
    }

    @Override
    public ArrayList<String> getPickedImages(int reqCode, Intent intent) {
        // Pulls the picked image paths out of the result Intent delivered for reqCode;
        // getSelectedImages, getSelectedImagePaths and getResultImages all make this same call.
        return ImageEditIntents.getPickedImages(reqCode, intent);
    }

    @Override
    public boolean isCameraCapture(int reqCode, Intent intent) {
        return ImageEditIntents.isCameraCapture(reqCode, intent);
    }

    @Override
    @Nullable
    public ArrayList<String> getSelectedImages(int reqCode, Intent intent) {
        return ImageEditIntents.getPickedImages(reqCode, intent);
    }

    @Override
    @Nullable
    public ArrayList<String> getSelectedImagePaths(int resultCode, Intent intent) {
        // Same helper as getPickedImages; the int given here goes into that helper's first
        // argument unchanged.
        return ImageEditIntents.getPickedImages(resultCode, intent);
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public Map<String, String> getImageInfoMap(int resultCode, Intent intent) {
        // The map is read only for a successful result that carries data; a cancelled result or a
        // null Intent yields null rather than an empty map.
        if (intent == null || resultCode != Activity.RESULT_OK) {
            return null;
        }
        // Returns null when the extra is absent; the cast checks only that the value is a Map, so
        // entries that are not Strings would fail only when they are read.
        return (Map<String, String>) intent.getSerializableExtra("_name_image_info_map");
    }

    @Override
    public Intent getImagePickerIntent(Context context, ArrayList<String> picked, CommonImagePickerModel model) {
        return ActivityMultiImagePicker.buildMultiImagePicker(context, picked, model);
    }

    @Override
    @Nullable
    public ArrayList<String> getResultImages(int reqCode, Intent intent) {
        return ImageEditIntents.getPickedImages(reqCode, intent);
    }

    @Override
    public void startMultiImagePicker(@NonNull Activity activity, int requestCode, ArrayList<String> mSelectedImages, int type) {
        ActivityMultiImagePicker.startMultiImagePicker(activity, requestCode, mSelectedImages, type);
    }

    @Override
    public void startMultiImagePickerFromFragment(@NonNull Fragment fragment, int requestCode, ArrayList<String> mSelectedImages, int type) {
        ActivityMultiImagePicker.startMultiImagePicker(fragment, requestCode, mSelectedImages, type);
    }

    @Override
    public void startImagePreviewWithOriginal(@NonNull Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Map<String,String> dxParams, Integer selection, Integer totalSize, boolean showOriginal) {
        // Uses the same nine-argument preview call as startImagePreviewWithOriginalAndMore, with
        // that method's last flag, showMore, fixed to false.
        ActivityImagePreview.start(fragment, reqCode, sourcePage, images, dxParams, selection == null ? 0 : selection, totalSize == null ? 0 : totalSize, showOriginal, false);
    }

    @Override
    public void startMultiImagePickerWithOptions(@NonNull Activity activity, int requestCode, ArrayList<String> mSelectedImages, int type, boolean sort, boolean isOpenCamera, boolean cropPhoto, boolean multiSelect, JSONObject cropSize) {
        ActivityMultiImagePicker.startMultiImagePicker(activity, requestCode, mSelectedImages, type, sort, isOpenCamera, cropPhoto, multiSelect, cropSize);
    }

    @Override
    public void startImageEditWithSource(@NonNull Activity activity, int requestCode, String sourcePath, String destPath, String from) {
        // An explicit Intent carries the source path, the save path and the caller tag as extras,
        // and the edit result returns to the activity under requestCode.
        Intent intent = new Intent(activity, ImageEditActivity.class);
        intent.putExtra("IMAGE_SOURCE_PATH", sourcePath); //源文件路径
        intent.putExtra("IMAGE_SAVE_PATH", destPath);  //编辑后的图片保存路径
        intent.putExtra("source", from);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startImageEdit(@NonNull Activity activity, int requestCode, String sourcePath, String destPath) {
        // Delegates with an empty caller tag, so the editor still receives a non-null source
        // extra.
        startImageEditWithSource(activity, requestCode, sourcePath, destPath, "");
    }

    @Override
    @Deprecated
    public void startGalleryBrowserExt(@NonNull Activity activity, int requestCode, ArrayList<CacheFile> files, int index, Boolean isCustomDownloadImageEnable) {
        // A null flag means custom download is off.
        ActivityGalleryBrowserExt.start(activity, requestCode, files, index, isCustomDownloadImageEnable == null ? false : isCustomDownloadImageEnable);
    }

    @Override
    @Deprecated
    public void startGalleryBrowserExtFromFragment(@NonNull Fragment fragment, int reqCode, ArrayList<CacheFile> files, int index, boolean isCustomDownloadImageEnable) {
        ActivityGalleryBrowserExt.start(fragment, reqCode, files, index, isCustomDownloadImageEnable);
    }

    @Override
    @Deprecated
    public void startGalleryBrowserExtFromContext(@NonNull Context context, ArrayList<CacheFile> files, int index, @NonNull Boolean isCustomDownloadImageEnable) {
        // The parameter is marked non-null, yet null is still mapped to false, so a caller passing
        // null does not fail on unboxing.
        ActivityGalleryBrowserExt.start(context, files, index, isCustomDownloadImageEnable == null ? false : isCustomDownloadImageEnable);
    }

    @Override
    public void startGalleryBrowserExtWithParam(Context context, ArrayList<CacheFile> files, ArrayList<? extends ImageActionProvider> actionProviders, GalleryBrowserParam params) {
        ActivityGalleryBrowserExt.start(context, files, actionProviders, params);
    }

    @Override
    @Deprecated
    public void startGalleryBrowserExtWithProperties(@NonNull Context context, ArrayList<CacheFile> files, ArrayList<? extends ImageActionProvider> actionProviders, int index, boolean isCustomDownloadImageEnable, String ucName, Map<String, String> properties) {
        ActivityGalleryBrowserExt.start(context, files, actionProviders, index, isCustomDownloadImageEnable, ucName, properties);
    }

    @Override
    @Deprecated
    public void startGalleryBrowserExtWithSourcePage(@NonNull Context context, ArrayList<CacheFile> files, ArrayList<? extends ImageActionProvider> actionProviders, int index, @NonNull Boolean isCustomDownloadImageEnable, String sourcePage) {
        ActivityGalleryBrowserExt.start(context, files, actionProviders, index, isCustomDownloadImageEnable, sourcePage);
    }

    @Override
    @Deprecated
    public void startGalleryBrowserExtWithProviders(@NonNull Context context, ArrayList<CacheFile> files, ArrayList<? extends ImageActionProvider> actionProviders, int index, @NonNull Boolean isCustomDownloadImageEnable) {
        ActivityGalleryBrowserExt.start(context, files, actionProviders, index, isCustomDownloadImageEnable);
    }

    @Override
    public void startGalleryBrowser(@NonNull Activity activity, int requestCode, ArrayList<CacheFile> cacheFiles, int index, Boolean isCustomDownloadImageEnable) {
        // Opens ActivityGalleryBrowserAli rather than the deprecated Ext browser; a null flag
        // becomes false, as in the Fragment and Context variants below.
        ActivityGalleryBrowserAli.start(activity, requestCode, cacheFiles, index, isCustomDownloadImageEnable == null ? false : isCustomDownloadImageEnable);
    }

    @Override
    public void startGalleryBrowserFromFragment(@NonNull Fragment fragment, int reqCode, ArrayList<CacheFile> cacheFiles, int index, Boolean isCustomDownloadImageEnable) {
        ActivityGalleryBrowserAli.start(fragment, reqCode, cacheFiles, index, isCustomDownloadImageEnable == null ? false : isCustomDownloadImageEnable);
    }

    @Override
    public void startGalleryBrowserFromContext(@NonNull Context context, ArrayList<CacheFile> cacheFiles, int index, Boolean isCustomDownloadImageEnable) {
        ActivityGalleryBrowserAli.start(context, cacheFiles, index, isCustomDownloadImageEnable == null ? false : isCustomDownloadImageEnable);
    }

    @Override
    public void startImagePreview(@NonNull Activity activity, int reqCode, String sourcePage, ArrayList<String> images, Integer selection, Integer totalSize) {
        ActivityImagePreview.start(activity, reqCode, sourcePage, images, selection == null ? 0 : selection, totalSize == null ? 0 : totalSize);
    }

    @Override
    public void startImagePreviewWithMore(@NonNull Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Map<String,String>dxParams, int selection, int totalSize, boolean showOriginal, boolean enableVideo, String targetUrl, boolean showMore) {
        // Delegates with a close time of 0L and every other argument unchanged, so this overload
        // and startImagePreviewWithCloseTime reach the same twelve-argument start call.
        startImagePreviewWithCloseTime(fragment, reqCode, sourcePage, images, dxParams, selection, totalSize, showOriginal, enableVideo, targetUrl, showMore, 0L);
    }

    @Override
    public void startImagePreviewWithCloseTime(@NonNull Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Map<String,String>dxParams, int selection, int totalSize, boolean showOriginal, boolean enableVideo, String targetUrl, boolean showMore, long screenCloseTime) {
        // selection and totalSize are primitives here, so no null mapping is needed before
        // forwarding.
        ActivityImagePreview.start(fragment, reqCode, sourcePage, images, dxParams, selection, totalSize, showOriginal, enableVideo, targetUrl, showMore, screenCloseTime);
    }

    @Override
    public void startImagePreviewWithTargetUrl(@NonNull Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Map<String,String>dxParams, int selection, int totalSize, boolean showOriginal, boolean enableVideo, String targetUrl) {
        ActivityImagePreview.start(fragment, reqCode, sourcePage, images, dxParams, selection, totalSize, showOriginal, enableVideo, targetUrl);
    }

    @Override
    public void startImagePreviewWithParams(@NonNull Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Map<String,String>dxParams, Integer selection, Integer totalSize) {
        ActivityImagePreview.start(fragment, reqCode, sourcePage, images, dxParams, selection == null ? 0 : selection, totalSize == null ? 0 : totalSize);
    }

    @Override
    public void startImagePreviewWithOriginalAndMore(@NonNull Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Map<String,String>dxParams, Integer selection, Integer totalSize, boolean showOriginal, boolean showMore) {
        ActivityImagePreview.start(fragment, reqCode, sourcePage, images, dxParams, selection == null ? 0 : selection, totalSize == null ? 0 : totalSize, showOriginal, showMore);
    }

    @Override
    public void startVideoPickerFromFragment(@NonNull Fragment fragment, int requestCode, VideoPickerModel videoPickerModel) {
        ActivityMultiImagePicker.startVideoPicker(fragment, requestCode, videoPickerModel);
    }

    @Override
    public ImageVideoItem getImageVideoItem(String path) {
        // Asks the shared ImageVideoItemManager instance for the item under this path and returns
        // whatever it gives.
        return ImageVideoItemManager.getInstance().getImageVideoItem(path);
    }

    @Override
    public Intent buildMultiImagePickerIntent(@NonNull Context context, ArrayList<String> mSelectedImages, int type, boolean sort) {
        // buildSortedMultiImagePickerIntent makes this identical call;
        // buildDefaultMultiImagePickerIntent is the same with sort fixed to false.
        return ActivityMultiImagePicker.buildMultiImagePicker(context, mSelectedImages, type, sort);
    }

    @Override
    public void startVideoPicker(@NonNull Activity activity, int requestCode, VideoPickerModel videoPickerModel) {
        ActivityMultiImagePicker.startVideoPicker(activity, requestCode, videoPickerModel);
    }

    @Override
    public Intent buildDefaultMultiImagePickerIntent(@NonNull Context context, ArrayList<String> mSelectedImages, int type) {
        return ActivityMultiImagePicker.buildMultiImagePicker(context, mSelectedImages, type, false);
    }

    @Override
    public Intent buildMultiImagePickerIntentWithModel(@NonNull Context context, ArrayList<String> mSelectedImages, CommonImagePickerModel commonImagePickerModel) {
        return ActivityMultiImagePicker.buildMultiImagePicker(context, mSelectedImages, commonImagePickerModel);
    }

    @Override
    public Intent buildSortedMultiImagePickerIntent(@NonNull Context context, ArrayList<String> mSelectedImages, int type, boolean sort) {
        return ActivityMultiImagePicker.buildMultiImagePicker(context, mSelectedImages, type, sort);
    }

    @Override
    public Intent buildMultiImagePickerIntentWithVideo(@NonNull Context context, ArrayList<String> mSelectedImages, int type, boolean sort, boolean supportVideo, String source) {
        // Packs type, video support and source into a CommonImagePickerModel, so the model-based
        // builder handles this case.
        return ActivityMultiImagePicker.buildMultiImagePicker(context, mSelectedImages, new CommonImagePickerModel(type, supportVideo, source));
    }

    @Override
    public void setSourcePage(String sourcePage) {
        // Set through a static call, so no picker instance or Context is needed.
        ActivityMultiImagePicker.setSourcPage(sourcePage);
    }

    @Nullable
    @Override
    public Map<String, String> getEditedImageMap(int reqCode, Intent intent) {
        // Reads the map of edited images from the result Intent for reqCode.
        return ImageEditIntents.getEditedImageMap(reqCode, intent);
    }

    @Override
    public void init(Application application) {

    }

}
