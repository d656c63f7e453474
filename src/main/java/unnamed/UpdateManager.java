package unnamed;

import android.alibaba.support.appupdate.IAppUpdateDialog;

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
}
