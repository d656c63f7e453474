/*
 * Gives other modules one shared handle on the image module's pickers, previews, galleries and
 * editor without a compile-time dependency on the code that shows them. getInstance loads the
 * implementation class by name through reflection and keeps it in a static field. Callers start a
 * screen with one of the start methods, then read its result back through the getter that takes
 * the matching request code and returned intent. Two concrete methods, previewImages and
 * openImageBrowser, only forward to abstract gallery starters.
 */
package android.alibaba.image.base;

import android.alibaba.image.sdk.pojo.CacheFile;
import android.alibaba.image.sdk.pojo.CommonImagePickerModel;
import android.alibaba.image.sdk.pojo.GalleryBrowserParam;
import android.alibaba.image.sdk.pojo.ImageActionProvider;
import android.alibaba.image.sdk.pojo.ImageVideoItem;
import android.alibaba.image.sdk.pojo.VideoPickerModel;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.alibaba.android.sourcingbase.interfaces.BaseInterface;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * The image module's screens (pickers, previews, galleries, the editor) seen from outside it.
 * The work is done by the toolbox's implementation
 * (android.alibaba.support.base.activity.toolbox.ImageRouteInterfaceImpl), made once on first use.
 */
public abstract class ImageRouteInterface extends BaseInterface {

    /**
     * Loaded with Class.forName and a no-argument constructor. The class must extend
     * ImageRouteInterface: a wrong type throws ClassCastException, which the catch in getInstance
     * does not handle. A constructor that cannot be accessed throws a reflective exception, which
     * is caught.
     */
    private static final String DEFAULT_IMPL = "android.alibaba.support.base.activity.toolbox.ImageRouteInterfaceImpl";

    /**
     * Volatile, so a thread that reads it without the lock sees a fully constructed instance.
     */
    private static volatile ImageRouteInterface sInstance;

    /** @return the implementation, or null while the toolbox's implementation is not in the app */
    public static ImageRouteInterface getInstance() {
        // This first check skips the lock on every call once the instance exists.
        if (sInstance == null) {
            synchronized (ImageRouteInterface.class) {
                // Checked again under the lock because another thread may have set it while this
                // one waited.
                if (sInstance == null) {
                    try {
                        // LinkageError also covers a class that is present but whose dependencies
                        // or static initialiser fail.
                        sInstance = (ImageRouteInterface) Class.forName(DEFAULT_IMPL).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException | LinkageError e) {
                        // Returns without assigning, so sInstance stays null and every later call
                        // tries the reflective load again.
                        return null;
                    }
                }
            }
        }
        return sInstance;
    }

    /**
     * The Fragment form of startImagePreview, with the same arguments.
     */
    public abstract void startImagePreviewFromFragment(Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Integer selection, Integer totalSize);

    public abstract void startImagePicker(Activity activity, int reqCode, String[] imgPaths, int places);

    /**
     * This and the next four getters take a request code and returned intent, as they arrive after
     * a started screen finishes.
     */
    public abstract ArrayList<String> getPickedImages(int reqCode, Intent intent);

    public abstract boolean isCameraCapture(int reqCode, Intent intent);

    public abstract ArrayList<String> getSelectedImages(int reqCode, Intent intent);

    /** The paths the picker returned (null for none, or when it was cancelled). */
    public abstract ArrayList<String> getSelectedImagePaths(int resultCode, Intent intent);

    /** The picked images whose picture info (original file) was kept, by key; null for none. */
    public abstract Map<String, String> getImageInfoMap(int resultCode, Intent intent);

    /** The picker page for the model (how many, whether videos too), with these paths already picked. */
    public abstract Intent getImagePickerIntent(Context context, ArrayList<String> picked, CommonImagePickerModel model);

    public abstract ArrayList<String> getResultImages(int reqCode, Intent intent);

    /**
     * The Fragment form of this picker is the next method. startMultiImagePickerWithOptions adds
     * camera, crop, sorting and single-select options to the same call.
     */
    public abstract void startMultiImagePicker(Activity activity, int requestCode, ArrayList<String> mSelectedImages, int type);

    public abstract void startMultiImagePickerFromFragment(Fragment fragment, int requestCode, ArrayList<String> mSelectedImages, int type);

    public abstract void startImagePreviewWithOriginal(Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Map<String, String> dxParams, Integer selection, Integer totalSize, boolean showOriginal);

    public abstract void startMultiImagePickerWithOptions(Activity activity, int requestCode, ArrayList<String> mSelectedImages, int type, boolean sort, boolean isOpenCamera, boolean cropPhoto, boolean multiSelect, JSONObject cropSize);

    public abstract void startImageEditWithSource(Activity activity, int requestCode, String sourcePath, String destPath, String from);

    public abstract void startImageEdit(Activity activity, int requestCode, String sourcePath, String destPath);

    /**
     * Four of the gallery starters below take a boxed Boolean for the download switch.
     * startGalleryBrowserExtFromFragment alone takes a primitive boolean, so null cannot reach it.
     */
    public abstract void startGalleryBrowserExt(Activity activity, int requestCode, ArrayList<CacheFile> files, int index, Boolean isCustomDownloadImageEnable);

    public abstract void startGalleryBrowserExtFromFragment(Fragment fragment, int reqCode, ArrayList<CacheFile> files, int index, boolean isCustomDownloadImageEnable);

    public abstract void startGalleryBrowserExtFromContext(Context context, ArrayList<CacheFile> files, int index, Boolean isCustomDownloadImageEnable);

    /**
     * The start page and other options come from the GalleryBrowserParam, not from a separate
     * index argument.
     */
    public abstract void startGalleryBrowserExtWithParam(Context context, ArrayList<CacheFile> files, ArrayList<? extends ImageActionProvider> actionProviders, GalleryBrowserParam params);

    /**
     * The extra actions passed here must be serializable, since ImageActionProvider extends
     * Serializable.
     */
    public abstract void startGalleryBrowserExtWithProperties(Context context, ArrayList<CacheFile> files, ArrayList<? extends ImageActionProvider> actionProviders, int index, boolean isCustomDownloadImageEnable, String ucName, Map<String, String> properties);

    public abstract void startGalleryBrowserExtWithSourcePage(Context context, ArrayList<CacheFile> files, ArrayList<? extends ImageActionProvider> actionProviders, int index, Boolean isCustomDownloadImageEnable, String sourcePage);

    public abstract void startGalleryBrowserExtWithProviders(Context context, ArrayList<CacheFile> files, ArrayList<? extends ImageActionProvider> actionProviders, int index, Boolean isCustomDownloadImageEnable);

    public abstract void startGalleryBrowser(Activity activity, int requestCode, ArrayList<CacheFile> cacheFiles, int index, Boolean isCustomDownloadImageEnable);

    public abstract void startGalleryBrowserFromFragment(Fragment fragment, int reqCode, ArrayList<CacheFile> cacheFiles, int index, Boolean isCustomDownloadImageEnable);

    public abstract void startGalleryBrowserFromContext(Context context, ArrayList<CacheFile> cacheFiles, int index, Boolean isCustomDownloadImageEnable);

    public abstract void startImagePreview(Activity activity, int reqCode, String sourcePage, ArrayList<String> images, Integer selection, Integer totalSize);

    /**
     * Takes the same arguments as startImagePreviewWithTargetUrl plus showMore.
     * startImagePreviewWithCloseTime adds screenCloseTime on top of these.
     */
    public abstract void startImagePreviewWithMore(Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Map<String, String> dxParams, int selection, int totalSize, boolean showOriginal, boolean enableVideo, String targetUrl, boolean showMore);

    public abstract void startImagePreviewWithCloseTime(Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Map<String, String> dxParams, int selection, int totalSize, boolean showOriginal, boolean enableVideo, String targetUrl, boolean showMore, long screenCloseTime);

    public abstract void startImagePreviewWithTargetUrl(Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Map<String, String> dxParams, int selection, int totalSize, boolean showOriginal, boolean enableVideo, String targetUrl);

    /**
     * Uses boxed Integer selection and totalSize like startImagePreview, unlike the int forms
     * above.
     */
    public abstract void startImagePreviewWithParams(Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Map<String, String> dxParams, Integer selection, Integer totalSize);

    public abstract void startImagePreviewWithOriginalAndMore(Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Map<String, String> dxParams, Integer selection, Integer totalSize, boolean showOriginal, boolean showMore);

    public abstract void startVideoPickerFromFragment(Fragment fragment, int requestCode, VideoPickerModel videoPickerModel);

    /**
     * Builds the picker's record for one path. ImageVideoItem equality then follows its target
     * path.
     */
    public abstract ImageVideoItem getImageVideoItem(String path);

    /**
     * Has the same signature as buildSortedMultiImagePickerIntent.
     * buildDefaultMultiImagePickerIntent omits the sort flag.
     */
    public abstract Intent buildMultiImagePickerIntent(Context context, ArrayList<String> mSelectedImages, int type, boolean sort);

    public abstract void startVideoPicker(Activity activity, int requestCode, VideoPickerModel videoPickerModel);

    public abstract Intent buildDefaultMultiImagePickerIntent(Context context, ArrayList<String> mSelectedImages, int type);

    public abstract Intent buildMultiImagePickerIntentWithModel(Context context, ArrayList<String> mSelectedImages, CommonImagePickerModel commonImagePickerModel);

    public abstract Intent buildSortedMultiImagePickerIntent(Context context, ArrayList<String> mSelectedImages, int type, boolean sort);

    /**
     * Adds a video switch and a source name to the sorted picker intent.
     */
    public abstract Intent buildMultiImagePickerIntentWithVideo(Context context, ArrayList<String> mSelectedImages, int type, boolean sort, boolean supportVideo, String source);

    /**
     * The instance is shared by every caller of getInstance, so anything this records is seen by
     * all of them.
     */
    public abstract void setSourcePage(String sourcePage);

    public abstract Map<String, String> getEditedImageMap(int reqCode, Intent intent);

    /** The gallery over the images, from index, with the extra actions given (call form of startGalleryBrowserExtWithProviders). */
    public void previewImages(Context context, ArrayList<CacheFile> files, ArrayList<? extends ImageActionProvider> actionProviders,
                              int index, boolean isCustomDownloadImageEnable) {
        // The primitive boolean is boxed here, so this path never passes a null download switch.
        startGalleryBrowserExtWithProviders(context, files, actionProviders, index, isCustomDownloadImageEnable);
    }

    /** The gallery over the images, from index (call form of startGalleryBrowserExtFromContext). */
    public void openImageBrowser(Context context, ArrayList<CacheFile> files, int index, boolean isCustomDownloadImageEnable) {
        // Boxes the boolean as well, so the gallery starter receives a non-null Boolean.
        startGalleryBrowserExtFromContext(context, files, index, isCustomDownloadImageEnable);
    }
}
