package unnamed;

import android.alibaba.support.base.activity.toolbox.SerializableMap;
import android.alibaba.support.imaging.ImageEditActivity;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Map;

/**
 * Builds and reads the intents exchanged with the image editor and the picker. The extra keys
 * written by createPickIntent must match the ones read by the getters here.
 */
public class ImageEditIntents {

    /**
     * get image editing map
     *
     * @param resultCode one of {@link android.app.Activity#RESULT_OK} or {@link android.app.Activity#RESULT_CANCELED}
     * @param data       result data
     * @return the edited image map, or null
     */
    @Nullable
    public static Map<String, String> getEditedImageMap(int resultCode, Intent data) {
        if (data == null || resultCode != Activity.RESULT_OK) {
            return null;
        }

        // The extra must be a SerializableMap; any other Serializable under this key makes the
        // cast throw.
        SerializableMap serializedEditedImages = (SerializableMap) data.getSerializableExtra("_edited_image_map");
        if (serializedEditedImages != null) {
            return serializedEditedImages.getMap();
        } else {
            return null;
        }
    }


    /**
     * create edit image intent, which will launch ImageEditActivity
     *
     * @param activity   activity
     * @param source     source image path
     * @param destFormat image save path
     * @return the edit intent
     */
    public static Intent createEditIntent(Activity activity, String source, String destFormat) {
        Intent intent = new Intent(activity, ImageEditActivity.class);
        intent.putExtra("IMAGE_SOURCE_PATH", source);
        // The save-path extra is added only when non-empty, so an empty path is never sent.
        if (!TextUtils.isEmpty(destFormat)) {
            intent.putExtra("IMAGE_SAVE_PATH", destFormat);
        }
        return intent;
    }

    /**
     * Get picked images
     *
     * @param resultCode one of {@link android.app.Activity#RESULT_OK} or {@link android.app.Activity#RESULT_CANCELED}
     * @param data       result data
     * @return the picked image paths, or null if there are none
     */
    @Nullable
    public static ArrayList<String> getPickedImages(int resultCode, Intent data) {
        if (data == null || resultCode != Activity.RESULT_OK) {
            return null;
        }

        ArrayList<String> pickedPaths = data.getStringArrayListExtra("_name_image_picked");

        // An empty list is returned as null, so callers only need a null check.
        if (pickedPaths == null || pickedPaths.isEmpty()) {
            return null;
        } else {
            return pickedPaths;
        }
    }

    /**
     * Check if the image taken by camera
     *
     * @param resultCode one of {@link android.app.Activity#RESULT_OK} or {@link android.app.Activity#RESULT_CANCELED}
     * @param data       data
     * @return whether the image came from the camera
     */
    @Nullable
    public static boolean isCameraCapture(int resultCode, Intent data) {
        // Without data or RESULT_OK this reports false, the same as a non-camera pick.
        if (data == null || resultCode != Activity.RESULT_OK) {
            return false;
        }

        return data.getBooleanExtra("_name_image_is_camera", false);
    }

    /**
     * Create the pick result intent
     *
     * @param albumActivity  albumActivity
     * @param pickedImages   picked image paths
     * @param editedImageMap edited image map
     * @param fromCamera     image directly from camera
     * @param needOriginal   whether the original image is requested
     * @return the result intent
     */
    public static Intent createPickIntent(Activity albumActivity, ArrayList<String> pickedImages, Map<String, String> editedImageMap, boolean fromCamera, boolean needOriginal) {
        // needOriginal is stored twice: as the string "1" or "0" under "image_original_image", and
        // as a boolean under "_name_need_original_image". A reader must use the getter type that
        // matches its key.
        Intent result = new Intent();
        result.putStringArrayListExtra("_name_image_picked", pickedImages);
        result.putExtra("_edited_image_map", new SerializableMap(editedImageMap));
        result.putExtra("_name_image_is_camera", fromCamera);
        result.putExtra("image_original_image", needOriginal ? "1" : "0");
        result.putExtra("_name_need_original_image", needOriginal);
        return result;
    }
}
