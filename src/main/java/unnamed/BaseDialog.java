/*
 * Wraps a MaterialDialog builder with chainable setters and shows the dialog it builds. show()
 * applies the stored cancelable flag and listeners, keeps the resulting dialog in mDialog, and
 * registers application-wide activity lifecycle callbacks so the dialog is dismissed when its host
 * activity stops or is destroyed. Dismissal, whether through dismiss() or the dialog's own dismiss
 * listener, unregisters those callbacks again. Setters return P so subclasses can chain their own
 * methods, and they must be called before show(), which reads the fields and builder at that
 * moment.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.material.dialog.MaterialDialog;
import com.alibaba.intl.android.material.dialog.Theme;

public class BaseDialog<P extends BaseDialog> {

	protected Context mContext;
	protected MaterialDialog mDialog;
	protected MaterialDialog.Builder mBuilder;

	private DialogInterface.OnDismissListener mOnDismissListener;
	private DialogInterface.OnCancelListener mOnCancelListener;

	private boolean mCancelable = true;
	private boolean mAutoDismissOnActivityStopped = true;
	
	@ColorInt
	private int backgroundColor = 0;
	
	/**
	 * The builder starts with the light theme and the app's primary colour for the positive button
	 * and widgets; subclasses add their content through mBuilder before show().
	 */
	public BaseDialog(Context context) {
		mContext = context;
		mBuilder = new MaterialDialog.Builder(context);
		mBuilder.theme(Theme.LIGHT);
		mBuilder.positiveColorRes(R.color.colorPrimary);
		mBuilder.negativeColorRes(R.color.color_value_3);
		mBuilder.widgetColorRes(R.color.colorPrimary);
	}

	/**
	 * mDialog is cleared before dismissing so isShowing() turns false at once and a second call,
	 * such as one from the lifecycle callbacks, finds nothing left to dismiss.
	 */
	public synchronized void dismiss() {
		MaterialDialog dialog = mDialog;
		mDialog = null;
		if (dialog != null && dialog.isShowing()) {
			stopFuckBadToken();
			dialog.dismiss();
		}
	}
	
	public boolean isSafeForDialogShow(){
	    return ActivityHelper.isActivityAlive(mContext);
    }

	public boolean isShowing() {
		return mDialog != null && mDialog.isShowing();
	}

	/**
	 * Read on every show(); with false, getLifecycleCallbacks returns null, nothing is registered,
	 * and the dialog stays up when its activity stops.
	 */
	public void setAutoDismissOnActivityStopped(boolean autoDismiss) {
		mAutoDismissOnActivityStopped = autoDismiss;
	}

	/**
	 * The colour is also kept in a field because show() resets the window background for DPL
	 * dialogs and then reapplies this colour; 0 leaves that window transparent.
	 */
	public P setBackgroundColor(@ColorInt int backgroundColor) {
		mBuilder.backgroundColor(backgroundColor);
		this.backgroundColor = backgroundColor;
		return (P) this;
	}

	public P setCancelable(boolean cancelable) {
		mCancelable = cancelable;
		return (P) this;
	}

	public P setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
		mOnCancelListener = onCancelListener;
		return (P) this;
	}

	public P setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		mOnDismissListener = onDismissListener;
		return (P) this;
	}

	public P setWindowDimAmount(float dimAmount) {
		mBuilder.windowDimAmount(dimAmount);
		return (P) this;
	}

	public void show() {
		mBuilder.cancelable(mCancelable);
		// The wrapper is created once and reads mOnDismissListener only when the dialog is
		// dismissed, so a listener set after an earlier show() is still the one called.
		if (mFakeOnDismissListener == null) {
			mFakeOnDismissListener = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mOnDismissListener != null) {
						mOnDismissListener.onDismiss(dialog);
					}
					stopFuckBadToken();
				}
			};
		}
		mBuilder.dismissListener(mFakeOnDismissListener);
		mBuilder.cancelListener(mOnCancelListener);
		// Replaces any reference held from an earlier show(), so dismiss() and isShowing() act
		// only on the most recent dialog.
		mDialog = mBuilder.show();
		// In DPL mode the window gets a transparent background, the optional colour from
		// setBackgroundColor and the bottom slide animation.
		if (mBuilder.isDPLDialog()) {
			Window window = mDialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			if (backgroundColor != 0) window.setBackgroundDrawable(new ColorDrawable(backgroundColor));
			window.setWindowAnimations(R.style.CustomDialogBottomAnimation);
		}
		// Registration follows show so the callbacks can dismiss the mDialog just assigned.
		startFuckBadToken();
	}

	public P title(@NonNull CharSequence title) {
		mBuilder.title(title);
		return (P) this;
	}

	public P title(@StringRes int titleRes) {
		mBuilder.title(titleRes);
		return (P) this;
	}

    private DialogInterface.OnDismissListener mFakeOnDismissListener;

    /**
     * Follows the ContextWrapper chain down to an Activity; for example a theme wrapper around an
     * Activity yields that Activity, while an Application context yields null and no callbacks get
     * registered.
     */
    private static Activity getContextActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getContextActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    /**
     * Created once and reused so that the same instance passed to register can later be passed to
     * unregister.
     */
    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;
    /**
     * With force set, this returns the existing instance and never creates one, so unregistering
     * never builds fresh callbacks. Otherwise returns null when auto-dismiss is off or the
     * activity is already destroyed.
     */
    private Application.ActivityLifecycleCallbacks getLifecycleCallbacks(boolean force) {
        if (force) {
            return mLifecycleCallbacks;
        }
        if (!mAutoDismissOnActivityStopped) {
            return null;
        }
        // Skips registration for an activity that is already destroyed.
        if (mContext instanceof Activity && ((Activity) mContext).isDestroyed()) {
            return null;
        }
        if (mLifecycleCallbacks == null) {
            mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // This compares mContext itself, so it only fires when the dialog was built
                    // directly with the activity; a wrapped context is matched only on destroy,
                    // through getContextActivity.
                    if (mContext == activity) {
                        dismiss();
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (getContextActivity(mContext) == activity) {
                        dismiss();
                    }
                }
            };
        }
        return mLifecycleCallbacks;
    }

    private void startFuckBadToken() {
        Activity activity = getContextActivity(mContext);
        if (activity != null) {
            Application.ActivityLifecycleCallbacks callbacks = getLifecycleCallbacks(false);
            if (callbacks != null) {
                // Callbacks are registered on the Application and so see every activity; the
                // checks inside them limit dismissal to the dialog's own host.
                Application application = (Application) activity.getApplicationContext();
                application.registerActivityLifecycleCallbacks(callbacks);
            }
        }
    }

    private void stopFuckBadToken() {
        // Nothing to unregister when callbacks were never created, for example when auto-dismiss
        // was off or the context was not an activity.
        if (mContext != null && mLifecycleCallbacks != null) {
            Activity activity = getContextActivity(mContext);
            if (activity != null) {
                Application.ActivityLifecycleCallbacks callbacks = getLifecycleCallbacks(true);
                if (callbacks != null) {
                    Application application = (Application) activity.getApplicationContext();
                    application.unregisterActivityLifecycleCallbacks(callbacks);
                }
            }
        }
    }
}
