package com.alibaba.android.intl.privacy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.alibaba.android.intl.privacy.interfaces.PrivacyControlInterface;

/**
 * The CN privacy gate. Until the user agrees, intercept() returns true and the application stops
 * its start; the first screen that opens asks the user. Agreeing runs the application's start
 * again (now past the gate) and rebuilds the screen; refusing closes it. Consent, once given,
 * stays in force.
 */
public class PrivacyInterceptor {

    private static PrivacyControlInterface sControl;
    private static volatile boolean sIntercepting;
    /** The application whose first screen asks: one gate per application instance. */
    private static Application sGated;

    public static void init(PrivacyControlInterface control) {
        sControl = control;
    }

    public static boolean isIntercepting() {
        return sIntercepting;
    }

    /**
     * @return true while the user has not agreed: the caller must not go on starting.
     */
    public static boolean intercept(Context context) {
        final PrivacyControlInterface control = sControl;
        if (control == null || control.isPrivacyAgreed(context)) {
            sIntercepting = false;
            return false;
        }
        final Application application = (Application) context.getApplicationContext();
        if (sIntercepting && sGated == application) {
            return true;
        }
        sIntercepting = true;
        sGated = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private boolean asking;

            @Override
            public void onActivityResumed(final Activity activity) {
                if (asking || !sIntercepting) {
                    return;
                }
                asking = true;
                final Application.ActivityLifecycleCallbacks self = this;
                control.showPrivacyDialog(activity, new PrivacyControlInterface.PrivacyCallback() {
                    @Override
                    public void onAgree() {
                        application.unregisterActivityLifecycleCallbacks(self);
                        control.onPrivacyAgreed(application);
                        sIntercepting = false;
                        application.onCreate();
                        activity.recreate();
                    }

                    @Override
                    public void onDisagree() {
                        asking = false;
                        activity.finish();
                    }
                });
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        return true;
    }
}
