/*
 * Startup activity base that reports each of its lifecycle steps to the ActivityPlayBackManager
 * singleton, along with the create and saved-state bundles, and lets a subclass ask the manager to
 * replay them through startPlayBack. Each override records its state name before calling super,
 * except onSaveInstanceState, which records after super so the bundle already holds what the
 * framework wrote. Creating this page after boot has finished turns playback off.
 */
package android.alibaba.support.playback;

import android.alibaba.support.base.activity.ParentSecondaryActivity;
import android.os.Bundle;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.install.InstallCheckContext;

import unnamed.ActivityPlayBackManager;
import unnamed.InstallCheckContextImpl;
import unnamed.Logger5;

public class BaseSecondaryStartupActivity extends ParentSecondaryActivity implements StartupPointHost {

    private InstallCheckContextImpl mInstallCheckContext;

    /**
     * True in debug runs or when the runtime context reports the HTTPS hook; here it only gates
     * the onCreate log.
     */
    private boolean isDebug() {
        return SourcingBase.getInstance().getRuntimeContext().isDebug()
                || SourcingBase.getInstance()
                .getRuntimeContext()
                .isHttpsHook();
    }

    @Override
    public InstallCheckContext getInstallCheckContext() {
        // Built on first request and then reused for this activity instance.
        if (mInstallCheckContext == null) {
            mInstallCheckContext = new InstallCheckContextImpl(this);
        }
        return mInstallCheckContext;
    }

    @Override
    public String getLauncherSysType() {
        RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
        // In debug or HTTPS-hook runs a subclass that does not override this fails at once with an
        // exception; other runs get the default type string.
        if (runtimeContext.isDebug() || runtimeContext.isHttpsHook()) {
            throw new IllegalStateException("Activity extends BaseStartupActivity2 must override this method for StartupRecord type !!!!");
        }
        return "launchSysTypeDefault";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (isDebug()) {
            Logger5.log("BaseStartupActivity2", "onCreate");
        }

        //启动完成后再创建本页时，在基类中禁用回放
        if (ActivityPlayBackManager.getInstance().isBootFinished()) {
            ActivityPlayBackManager.getInstance().disable();
        }

        // Both records precede super.onCreate, so the state and bundle (null on a fresh launch)
        // reach the manager before the parent's create logic runs.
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

    /**
     * Hands this activity and the listener to the manager; no other code shown here starts a
     * replay.
     */
    public void startPlayBack(ActivityLifecyclePlayBackListener playBackListener) {
        ActivityPlayBackManager.getInstance().playBack(this, playBackListener);
    }
}
