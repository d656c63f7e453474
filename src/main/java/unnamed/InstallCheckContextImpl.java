package unnamed;

import android.app.Activity;
import android.content.Context;

import com.alibaba.android.sourcingbase.install.InstallCheckContext;

import java.lang.ref.WeakReference;

/**
 * The install check context of a page: the activity itself, held weakly so the check does not
 * keep a closed page alive.
 */
public class InstallCheckContextImpl implements InstallCheckContext {
    private final WeakReference<Activity> mActivity;

    public InstallCheckContextImpl(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public Context getContext() {
        return mActivity.get();
    }
}
