package unnamed;

import android.alibaba.support.base.activity.ParentBaseActivity;
import android.app.Activity;

import com.galnetra.android.app.activity.MainActivity;

/**
 * Every base screen offers itself to the update dialog when it opens; only the main page starts
 * the (delayed, frequency-limited) update check, which then shows on the screen still open.
 */
public class AppUpdateDialogHelper {

    private static final AppUpdateDialogHelper INSTANCE = new AppUpdateDialogHelper();

    public static AppUpdateDialogHelper getInstance() {
        return INSTANCE;
    }

    public void showUpdateDialog(Activity activity, String className) {
        if (MainActivity.LAUNCH_CLASS_NAME.equals(className) && activity instanceof ParentBaseActivity) {
            CnAppUpdateManager.attachActivity((ParentBaseActivity) activity, null);
        }
    }
}
