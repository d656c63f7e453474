/*
 * Static helpers shared across the app: a liveness check for a Context, a current-page string with
 * accessors, and two public flags. All of it is static, so every caller reads and writes the same
 * values.
 */
package unnamed;

import android.alibaba.support.base.activity.ParentBaseActivity;
import android.app.Activity;
import android.content.Context;

public class ActivityHelper {

    public static boolean enabled = false;

    /** Set by the traffic center on the install's first start. */
    public static boolean sNewUser = false;


    /**
     * Returns true only for an Activity that is still usable. A ParentBaseActivity counts as gone
     * once it is destroyed or detached from its window, and any other Activity once it is
     * destroyed or finishing. A non-Activity Context, including null, gives false.
     */
    public static boolean isActivityAlive(final Context context) {
        if (!(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;

        // true once the activity is known to be gone
        boolean result = false;
        if (context != null) {
            if (context instanceof ParentBaseActivity) {
                if (((ParentBaseActivity) context).isDestroyed()
                        || !((ParentBaseActivity) context).isAttachedToWindow()) {
                    result = true;
                }
            } else if (activity.isDestroyed() || activity.isFinishing()) {
                result = true;
            }
        } else {
            result = true;
        }

        return !result;
    }

    public static String currentPage;

    public static String getCurrentPage() {
        return currentPage;
    }

    public static void setCurrentPage(String value) {
        currentPage = value;
    }

}
