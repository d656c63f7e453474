package android.alibaba.support.appupdate;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * The "new version available" dialog a screen shows when it opens and closes when it goes away.
 */
public interface IAppUpdateDialog {

    void show(@NonNull Activity activity);

    void close(@NonNull Activity activity);
}
