/*
 * Checks a set of runtime permissions and, when any is missing, asks for them through the hosting
 * activity. It then runs exactly one of two optional callbacks. Build it with with(), set
 * onGranted and onDenied, then call request() last, because the callbacks are read only when the
 * outcome is known.
 */
package unnamed;

import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.base.listener.OnPermissionResultListener;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Asks for runtime permissions on behalf of a web bridge call: the granted action runs when all are
 * held or the user grants them; the denied action otherwise (also when the page's host cannot ask).
 */
public class PermissionRequester {
    private final Context context;
    private final String[] permissions;
    private Runnable onGranted;
    private Runnable onDenied;

    private PermissionRequester(Context context, String[] permissions) {
        this.context = context;
        // A null array becomes empty, so the loop finds nothing missing and request() goes
        // straight to the granted action.
        this.permissions = permissions == null ? new String[0] : permissions;
    }

    public static PermissionRequester with(Context context, String... permissions) {
        return new PermissionRequester(context, permissions);
    }

    public PermissionRequester onGranted(Runnable runnable) {
        onGranted = runnable;
        return this;
    }

    public PermissionRequester onDenied(Runnable runnable) {
        onDenied = runnable;
        return this;
    }

    public void request() {
        // Stops at the first permission not held; one missing permission is enough to need a
        // prompt.
        boolean allHeld = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allHeld = false;
                break;
            }
        }
        if (allHeld) {
            run(onGranted);
            return;
        }
        // Only this activity type can show the system prompt, so any other context, such as an
        // application context, goes straight to the denied action.
        if (!(context instanceof ParentBaseActivity)) {
            run(onDenied);
            return;
        }
        ((ParentBaseActivity) context).checkPermission(new OnPermissionResultListener() {
            @Override
            public void onSucceed(String[] granted) {
                run(onGranted);
            }

            @Override
            public void onFailed(String[] denied) {
                run(onDenied);
            }

            // A permanent refusal is treated the same as a plain denial, so callers see only two
            // outcomes.
            @Override
            public void onNotAskAgain(String[] denied) {
                run(onDenied);
            }
        }, permissions);
    }

    /**
     * Either callback may be left unset; an unset one is skipped, so the outcome is silently
     * ignored.
     */
    private static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
