package unnamed;

import android.alibaba.support.appupdate.IAppUpdateDialog;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.app.Activity;

/**
 * Holds the app's update dialog, which base screens show on create (when they check for
 * updates) and close on destroy. Null until the app sets one.
 */
public class UpdateManager {

    private static final UpdateManager INSTANCE = new UpdateManager();

    private volatile IAppUpdateDialog updateDialog;

    public static UpdateManager getInstance() {
        return INSTANCE;
    }

    public IAppUpdateDialog getUpdateDialog() {
        return updateDialog;
    }

    public void setUpdateDialog(IAppUpdateDialog updateDialog) {
        this.updateDialog = updateDialog;
    }

    /**
     * A check the user asked for (scene "setting" checks at once): the result shows its update
     * dialog on this screen.
     */
    public void checkForUpdates(Activity activity, String scene) {
        if (activity instanceof ParentBaseActivity) {
            CnAppUpdateManager.attachActivity((ParentBaseActivity) activity, scene);
        }
    }
}
