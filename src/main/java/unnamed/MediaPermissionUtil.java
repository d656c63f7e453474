/*
 * Static helpers that check which permissions the given Context holds and build lists of media and
 * storage permissions to request. The builders choose between the full image and video
 * permissions, the user-selected visual media permission and the older external storage
 * permissions, based on what SdkVersion reports and what is already granted. Each check goes
 * through ContextCompat.checkSelfPermission. The builders append to a fresh copy of the caller's
 * permissions, so any permissions the caller passes come first.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Media permission helper.
 */
public class MediaPermissionUtil {

    public static final String IMAGES_PERMISSION = "android.permission.READ_MEDIA_IMAGES";

    public static final String VIDEO_PERMISSION = "android.permission.READ_MEDIA_VIDEO";

    public static final String VISUAL_USER_SELECTED_PERMISSION = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED";

    public static final String ACCESS_MEDIA_LOCATION_PERMISSION = "android.permission.ACCESS_MEDIA_LOCATION";

    /**
     * Returns true at the first granted permission without checking the rest; a null or empty
     * array gives false.
     */
    public static boolean hasAnyPermission(Context context, String[] permissionArray) {
        if (permissionArray == null || permissionArray.length == 0) {
            return false;
        }

        for (String perm : permissionArray) {
            int result = ContextCompat.checkSelfPermission(context, perm);
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty list gives true, since no permission is found missing.
     */
    public static boolean hasAllPermissions(Context context, List<String> permissionList) {
        for (String perm : permissionList) {
            int result = ContextCompat.checkSelfPermission(context, perm);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Varargs form of the same all-granted check; called with no permissions it returns true.
     */
    public static boolean checkAllPermissions(Context context, String... permissionArray) {
        for (String perm : permissionArray) {
            int result = ContextCompat.checkSelfPermission(context, perm);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isMediaPermissions(List<String> permissions) {
        if (permissions == null) {
            return false;
        }
        String[] permissionArray = permissions.toArray(new String[permissions.size()]);
        return isMediaPermissionArray(permissionArray);
    }

    /**
     * True only if every entry is the images, video or user-selected visual permission; for
     * example {IMAGES, VIDEO} gives true, while adding ACCESS_MEDIA_LOCATION or a null entry gives
     * false.
     */
    public static boolean isMediaPermissionArray(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return false;
        }
        for (String perm : permissions) {
            if (IMAGES_PERMISSION.equals(perm)) {
                continue;
            } else if (VIDEO_PERMISSION.equals(perm)) {
                continue;
            } else if (VISUAL_USER_SELECTED_PERMISSION.equals(perm)) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }
    /**
     * Returns null, not an empty list, unless SdkVersion reports both Android 14 or above and
     * partial media access enabled; otherwise the three media permissions, plus media location
     * when asked, follow the caller's permissions, and duplicates are kept.
     */
    public static List<String> buildPartialAccessPermissions(Context context, boolean hasLocation, String... permissions) {
        if (!SdkVersion.isAndroid14OrAbove() || !SdkVersion.isPartialMediaAccessEnabled(context)) {
            return null;
        }
        List<String> permissionList =
                permissions == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(permissions));
        permissionList.add(IMAGES_PERMISSION);
        permissionList.add(VIDEO_PERMISSION);
        permissionList.add(VISUAL_USER_SELECTED_PERMISSION);
        if (hasLocation) {
            permissionList.add(ACCESS_MEDIA_LOCATION_PERMISSION);
        }
        return permissionList;
    }

    public static List<String> buildMediaPermissionList(Context context, boolean hasLocation,
            boolean hasWrite, String... permissions) {
        List<String> permissionList =
                permissions == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(permissions));
        // Branches are tried in order: if images and video are both already granted on Android 13
        // or above, they are listed again even where partial access is enabled, so the partial
        // branch runs only when full access is missing.
        if (SdkVersion.isAndroid13OrAbove()
                && ContextCompat.checkSelfPermission(context, IMAGES_PERMISSION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, VIDEO_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            permissionList.add(IMAGES_PERMISSION);
            permissionList.add(VIDEO_PERMISSION);
            if (hasLocation) {
                permissionList.add(ACCESS_MEDIA_LOCATION_PERMISSION);
            }
        } else if (SdkVersion.isAndroid14OrAbove() && SdkVersion.isPartialMediaAccessEnabled(context)) {
            // With user-selected access already granted only that permission is added; for example
            // caller {X} with hasLocation true gives {X, READ_MEDIA_VISUAL_USER_SELECTED,
            // ACCESS_MEDIA_LOCATION}.
            if (ContextCompat.checkSelfPermission(context, VISUAL_USER_SELECTED_PERMISSION)
                    == PackageManager.PERMISSION_GRANTED) {
                permissionList.add(VISUAL_USER_SELECTED_PERMISSION);
            } else {
                permissionList.add(IMAGES_PERMISSION);
                permissionList.add(VIDEO_PERMISSION);
                permissionList.add(VISUAL_USER_SELECTED_PERMISSION);
            }
            if (hasLocation) {
                permissionList.add(ACCESS_MEDIA_LOCATION_PERMISSION);
            }
        } else if (SdkVersion.isAndroid13OrAbove()) {
            permissionList.add(IMAGES_PERMISSION);
            permissionList.add(VIDEO_PERMISSION);
            if (hasLocation) {
                permissionList.add(ACCESS_MEDIA_LOCATION_PERMISSION);
            }
        } else {
            // Below Android 13 the legacy read permission is always added, write only when
            // hasWrite is set, and media location only from API level Q.
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasWrite) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (hasLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissionList.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
            }
        }
        return permissionList;
    }

    public static boolean containsVisualUserSelected(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return false;
        }
        return Arrays.stream(permissions).anyMatch(perm -> VISUAL_USER_SELECTED_PERMISSION.equals(perm));
    }

    /**
     * True only on Android 14 or above with partial access enabled, when the user-selected
     * permission is granted and neither the images nor the video permission is.
     */
    public static boolean isPartialAccessGranted(Context context) {
        return SdkVersion.isAndroid14OrAbove() && SdkVersion.isPartialMediaAccessEnabled(context)
                && ContextCompat.checkSelfPermission(context, VISUAL_USER_SELECTED_PERMISSION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, IMAGES_PERMISSION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, VIDEO_PERMISSION) != PackageManager.PERMISSION_GRANTED;
    }
}
