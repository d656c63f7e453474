// Stand-in for WindVane's runtime-permission hook: the app asks for permissions on WindVane's behalf.
package android.taobao.windvane.runtimepermission;

import android.content.Context;

public interface IPermissionProposer {
    /** @return false when no request was made */
    boolean requestPermission(Context context, Runnable onSucceed, Runnable onFailed, String[] permissions);
}
