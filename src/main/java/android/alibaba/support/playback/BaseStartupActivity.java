/*
 * Same recording pattern as BaseSecondaryStartupActivity, on ParentBaseActivity: each lifecycle
 * override gives its state name to the ActivityPlayBackManager singleton before super runs,
 * onCreate also records the incoming bundle, and onSaveInstanceState records after super together
 * with the outgoing bundle. startPlayBack asks the manager to replay the recorded sequence for
 * this activity with the given listener.
 */
package android.alibaba.support.playback;

import android.alibaba.support.base.activity.ParentBaseActivity;
import android.os.Bundle;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.install.InstallCheckContext;

import unnamed.ActivityPlayBackManager;
import unnamed.InstallCheckContextImpl;

public class BaseStartupActivity extends ParentBaseActivity implements StartupPointHost {
    private InstallCheckContextImpl mInstallCheckContext;

    @Override
    public InstallCheckContext getInstallCheckContext() {
        // Created lazily on first request and reused for the life of this activity instance.
        if (mInstallCheckContext == null) {
            mInstallCheckContext = new InstallCheckContextImpl(this);
        }
        return mInstallCheckContext;
    }

    @Override
    public String getLauncherSysType() {
        RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
        // Debug or HTTPS-hook runs throw so a missing subclass override shows up at once; other
        // runs return the default type.
        if (runtimeContext.isDebug() || runtimeContext.isHttpsHook()) {
            throw new IllegalStateException("Activity extends BaseStartupActivity must override this method for StartupRecord type !!!!");
        }
        return "launchSysTypeDefault";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        //启动完成后再创建启动页时，在基类中禁用回放
        if (ActivityPlayBackManager.getInstance().isBootFinished()) {
            // Unlike the secondary base, playback is disabled only if the manager also counts this
            // instance as a startup activity, so other subclasses created after boot leave it on.
            if (ActivityPlayBackManager.getInstance().isStartupActivity(this)) {
                ActivityPlayBackManager.getInstance().disable();
            }
        }

        // The created state and the bundle, null on a fresh launch, are recorded before the parent
        // runs its own create logic.
        ActivityPlayBackManager.getInstance().recordLifecycleState("ON_CREATED");
        ActivityPlayBackManager.getInstance().recordCreateBundle(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        ActivityPlayBackManager.getInstance().recordLifecycleState("ON_DESTROYED");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        ActivityPlayBackManager.getInstance().recordLifecycleState("ON_PAUSE");
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityPlayBackManager.getInstance().recordLifecycleState("ON_RESUMED");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActivityPlayBackManager.getInstance().recordLifecycleState("ON_SAVE_INSTANCED");
        ActivityPlayBackManager.getInstance().recordSaveBundle(outState);
    }

    @Override
    public void onStart() {
        ActivityPlayBackManager.getInstance().recordLifecycleState("ON_STARTED");
        super.onStart();
    }

    @Override
    public void onStop() {
        ActivityPlayBackManager.getInstance().recordLifecycleState("ON_STOP");
        super.onStop();
    }

    public void startPlayBack(ActivityLifecyclePlayBackListener playBackListener) {
        ActivityPlayBackManager.getInstance().playBack(this, playBackListener);
    }
}
