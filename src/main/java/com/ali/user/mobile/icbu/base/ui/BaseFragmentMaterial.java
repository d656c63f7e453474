// Stand-in for the login SDK's BaseFragmentMaterial: the base of the login pages' fragments. It
// inflates getLayoutContent() and hands the view to initViews, keeps the host login activity
// (mAttachedActivity) and its dialog helper, and passes progress, alerts and toasts to it. Here (not in stubs/) because
// it names the app's IcbuBaseActivity.
package com.ali.user.mobile.icbu.base.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.ali.user.mobile.helper.ActivityUIHelper;

/**
 * Subclasses override getLayoutContent and initViews; onCreateView is the only place that calls
 * these two hooks, in that order.
 */
public class BaseFragmentMaterial extends Fragment {
    /**
     * Set only in onAttach, and only when the host is an IcbuBaseActivity; otherwise it stays null
     * and every helper below does nothing.
     */
    protected IcbuBaseActivity mAttachedActivity;
    protected ActivityUIHelper mActivityHelper;

    public int getLayoutContent() {
        return 0;
    }

    public void initViews(View view) {
    }

    public String getPageName() {
        return getClass().getSimpleName();
    }

    /** True when the page took the back press itself. */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof IcbuBaseActivity) {
            mAttachedActivity = (IcbuBaseActivity) context;
            // Copies the activity's helper reference at attach time, so a helper the activity
            // assigns later is not seen here.
            mActivityHelper = mAttachedActivity.mActivityHelper;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layout = getLayoutContent();
        // Zero means no layout: the default Fragment view is used and initViews is never called.
        if (layout == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(layout, container, false);
        initViews(view);
        return view;
    }

    public ActionBar getSupportActionBar() {
        return mAttachedActivity == null ? null : mAttachedActivity.getSupportActionBar();
    }

    /**
     * Gate for showing progress, alerts and toasts, so nothing new is shown on a finishing
     * activity.
     */
    public boolean isActivityAvaiable() {
        return mAttachedActivity != null && !mAttachedActivity.isFinishing();
    }

    public void showProgress(String message) {
        if (isActivityAvaiable()) {
            mAttachedActivity.showProgress(message);
        }
    }

    /**
     * Only null is checked, not isFinishing, so a progress dialog can still be closed while the
     * activity finishes.
     */
    public void dismissProgress() {
        if (mAttachedActivity != null) {
            mAttachedActivity.dismissProgressDialog();
        }
    }

    public void alert(String title, String message, String posLabel, DialogInterface.OnClickListener onPositive,
                      String negLabel, DialogInterface.OnClickListener onNegative) {
        if (isActivityAvaiable()) {
            mAttachedActivity.alert(title, message, posLabel, onPositive, negLabel, onNegative);
        }
    }

    public void dismissAlertDialog() {
        if (mAttachedActivity == null) {
            return;
        }
        // The dialog helper wins when both exist; the activity helper is used only when there is
        // no dialog helper.
        if (mAttachedActivity.mDialogHelper != null) {
            mAttachedActivity.mDialogHelper.dismissAlertDialog();
        } else if (mAttachedActivity.mActivityHelper != null) {
            mAttachedActivity.mActivityHelper.dismissAlertDialog();
        }
    }

    public void toast(String content, int duration) {
        if (isActivityAvaiable()) {
            mAttachedActivity.toast(content, duration);
        }
    }
}
