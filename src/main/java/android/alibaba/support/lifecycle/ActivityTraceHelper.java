/*
 * Records which activity is current by listening to application-wide activity lifecycle callbacks.
 * A resume makes that activity both the active and the top one. A pause clears only the top one,
 * and a destroy clears the active one only when it is the same instance. A separate flag tracks
 * whether the buyer app's home activity has been created and not yet destroyed. One instance is
 * created eagerly, and it holds state only after it has been registered to receive these
 * callbacks.
 */
package android.alibaba.support.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.lang.ref.WeakReference;

public class ActivityTraceHelper implements Application.ActivityLifecycleCallbacks {
    private Activity mActiveActivity;
    private Activity mTopActivity;
    private static ActivityTraceHelper sInstance = new ActivityTraceHelper();
    /**
     * Set on creation and cleared on destruction of an activity whose class name matches the home
     * class, and only while the runtime context reports the buyer app.
     */
    private boolean mIsHomeExists = false;
    private static final String BUYER_HOME_CLASS_NAME
            = "com.alibaba.intl.android.apps.poseidon.app.activity.ActivityMainMaterial";

    private ActivityTraceHelper() {
    }

    public static ActivityTraceHelper getInstance() {
        return sInstance;
    }

    @NonNull
    public WeakReference<Activity> getActiveActivity() {
        // This builds a new WeakReference on each call. The helper itself keeps a strong reference
        // until that activity is destroyed.
        return new WeakReference<>(this.mActiveActivity);
    }

    @NonNull
    public WeakReference<Activity> getTopActivity() {
        // May wrap null, because any pause clears the top activity until the next resume.
        return new WeakReference<>(this.mTopActivity);
    }

    /**
     * True only between a resume and the following pause, in the buyer app, when the resumed
     * activity's class name is the home class. During a transition the old activity pauses before
     * the new one resumes, so this reads false in between.
     */
    public boolean isHome() {
        return this.mTopActivity != null && SourcingBase.getInstance().getRuntimeContext().isBuyerApp() && "com.alibaba.intl.android.apps.poseidon.app.activity.ActivityMainMaterial".equals(this.mTopActivity.getClass().getName());
    }

    public boolean isHomeExists() {
        return this.mIsHomeExists;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (SourcingBase.getInstance().getRuntimeContext().isBuyerApp()) {
            if ("com.alibaba.intl.android.apps.poseidon.app.activity.ActivityMainMaterial".equals(activity.getClass().getName())) {
                this.mIsHomeExists = true;
            }
        }

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.mActiveActivity = activity;
        this.mTopActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears the field whichever activity paused, without checking that it is the stored one.
        this.mTopActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the stored activity itself is destroyed.
        if (this.mActiveActivity == activity) {
            this.mActiveActivity = null;
        }
        if (SourcingBase.getInstance().getRuntimeContext().isBuyerApp()) {
            if ("com.alibaba.intl.android.apps.poseidon.app.activity.ActivityMainMaterial".equals(activity.getClass().getName())) {
                this.mIsHomeExists = false;
            }
        }

    }
}
