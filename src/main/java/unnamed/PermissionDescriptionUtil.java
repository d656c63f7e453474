/*
 * Maps Android runtime permission names to localized, user-readable labels and supplies the
 * localized request sentence those labels are inserted into. Related permissions share one label,
 * and anything unknown or null gets the generic "other" label.
 */
package unnamed;

import android.Manifest;
import android.content.Context;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;

/**
 * Names of runtime permissions as users read them, and the sentence that asks for them.
 */
public class PermissionDescriptionUtil {

    /**
     * Resolves the label with the caller's context, so it follows that context's locale and
     * resources.
     */
    public static String getPermissionDescription(Context context, String permission) {
        return context.getString(descriptionRes(permission));
    }

    /**
     * The request sentence, with "{{permission}}" where the permission names go.
     */
    public static String getRationaleTemplate() {
        // Uses the application context rather than a caller's, so this can be called without a
        // screen at hand.
        return SourcingBase.getInstance().getApplicationContext().getString(R.string.permission_rationale_template);
    }

    /**
     * Turns a permission into a string resource id, always returning a valid id.
     */
    private static int descriptionRes(String permission) {
        // Null must be handled before the switch, because switching on a null String throws
        // NullPointerException.
        if (permission == null) {
            return R.string.permission_name_other;
        }
        switch (permission) {
            case Manifest.permission.CAMERA:
                return R.string.permission_name_camera;
            // Fine and coarse location both read as "location", so asking for both names one
            // thing.
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return R.string.permission_name_location;
            // Legacy storage permissions share the storage label, while the newer media
            // permissions below read as photos.
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return R.string.permission_name_storage;
            case Manifest.permission.READ_MEDIA_IMAGES:
            case Manifest.permission.READ_MEDIA_VIDEO:
            case Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED:
            case Manifest.permission.ACCESS_MEDIA_LOCATION:
                return R.string.permission_name_photos;
            case Manifest.permission.RECORD_AUDIO:
                return R.string.permission_name_microphone;
            case Manifest.permission.POST_NOTIFICATIONS:
                return R.string.permission_name_notifications;
            case Manifest.permission.READ_CONTACTS:
                return R.string.permission_name_contacts;
            // Both phone permissions read as "phone"; a permission missing from this switch, such
            // as a custom one, falls to "other".
            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.CALL_PHONE:
                return R.string.permission_name_phone;
            default:
                return R.string.permission_name_other;
        }
    }
}
