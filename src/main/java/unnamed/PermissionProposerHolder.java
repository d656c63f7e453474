package unnamed;

import android.taobao.windvane.runtimepermission.IPermissionProposer;

/**
 * Holds who asks for runtime permissions on the web container's behalf.
 */
public class PermissionProposerHolder {
    private static volatile IPermissionProposer proposer;

    public static void setProposer(IPermissionProposer permissionProposer) {
        proposer = permissionProposer;
    }

    public static IPermissionProposer getProposer() {
        return proposer;
    }
}
