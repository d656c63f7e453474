package unnamed;

import android.content.Context;

/**
 * Texts of the permission rationale: a permission's name as users read it, and the request
 * sentence with "{{permission}}" where the names go.
 */
public class PermissionTextHelper {

    public static String getPermissionName(Context context, String permission) {
        return PermissionDescriptionUtil.getPermissionDescription(context, permission);
    }

    public static String getAllowPermissionTip() {
        return PermissionDescriptionUtil.getRationaleTemplate();
    }
}
