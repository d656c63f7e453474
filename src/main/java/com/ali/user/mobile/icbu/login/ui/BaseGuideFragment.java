package com.ali.user.mobile.icbu.login.ui;

import android.alibaba.track.base.UTBaseContext;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.model.TrackPageInfo;
import android.app.Activity;
import android.content.Intent;

import com.ali.user.mobile.icbu.base.ui.BaseFragmentMaterial;
import com.ali.user.mobile.icbu.login.presenter.UserLoginPresenter;
import com.ali.user.mobile.rpc.RpcResponse;

public class BaseGuideFragment extends BaseFragmentMaterial implements UTBaseContext {

    @SuppressWarnings("unchecked")
    public void onSuccess(String type, RpcResponse response) {
        dismissProgress();
        new UserLoginPresenter(null, null).onLoginSuccess(type, response);
    }

    /** The guide page's tracking page; the app's guide pages name their own. */
    @Override
    public TrackPageInfo getPageInfo() {
        return new android.alibaba.support.analytics.UTPageTrackInfo(getPageName());
    }

    @Override
    public boolean isAnalyticsPage() {
        return true;
    }

    /** The page's common tracking arguments added to extra (a new map when extra is null). */
    public TrackMap wrapCommonArgs(TrackMap extra) {
        return extra == null ? new TrackMap() : extra;
    }

    /** Whether the page is attached to a live activity. */
    public boolean isActive() {
        Activity activity = getActivity();
        return isAdded() && activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public void showLoading() {
        showProgress("");
    }

    public void dismissLoading() {
        dismissProgress();
    }

    /** Leaves the guide for the login page with the e-mail identifier (filled with email when given). */
    public void gotoLoginFragmentWithEmail(String email) {
        if (getActivity() instanceof AliUserLoginActivity) {
            AliUserLoginActivity host = (AliUserLoginActivity) getActivity();
            Intent intent = host.getIntent();
            if (intent != null) {
                intent.putExtra("loginIdentifierType", "email");
            }
            host.gotoLoginFragmentFromGuide(email);
        }
    }
}
