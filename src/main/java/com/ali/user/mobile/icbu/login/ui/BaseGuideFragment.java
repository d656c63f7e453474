package com.ali.user.mobile.icbu.login.ui;

import android.alibaba.track.base.UTBaseContext;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.model.TrackPageInfo;
import android.app.Activity;
import android.content.Intent;

import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.LoginSession;

import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.icbu.base.ui.BaseFragmentMaterial;
import com.ali.user.mobile.icbu.common.api.LoginApprearanceExtensionsForICBU;
import com.ali.user.mobile.icbu.login.presenter.BaseLoginPresenter;
import com.ali.user.mobile.icbu.login.presenter.TemporarySession;
import com.ali.user.mobile.icbu.login.presenter.UserLoginPresenter;
import com.ali.user.mobile.rpc.RpcResponse;

public class BaseGuideFragment extends BaseFragmentMaterial implements UTBaseContext, SNSLoginCallback {

    /** The page that opened the sign-in and its scene (the app's guide pages read them from the intent). */
    protected String mFrom;
    protected String mScene;

    /**
     * A sign-in the guide started (the login SDK hands a social sign-in's answer to the page that
     * started it, SNSServiceImpl): the member module is asked for the account of the new session
     * (the account-info hooks around it), and only then is the sign-in completed.
     */
    @SuppressWarnings("unchecked")
    public void onSuccess(String type, RpcResponse response) {
        AliUserLoginFragment.LoginResultCallback callback = new AliUserLoginFragment.LoginResultCallback() {
            @Override
            public void onSuccess() {
                dismissLoading();
                new UserLoginPresenter(null, null).onLoginSuccess(type, response);
            }

            @Override
            public void onFail() {
                dismissLoading();
            }
        };
        TemporarySession temporarySession = BaseLoginPresenter.createTemporarySession(response);
        String sid = temporarySession.sid;
        onBeforeRequestAccountInfo(sid, temporarySession);
        LoginSession loginSession = new LoginSession();
        loginSession.userId = temporarySession.userId;
        loginSession.sid = sid;
        loginSession.loginToken = temporarySession.autoLoginToken;
        loginSession.email = temporarySession.email;
        loginSession.oneTimeToken = temporarySession.havanaSsoToken;
        loginSession.nick = temporarySession.nick;
        loginSession.authProcessType = temporarySession.authProcessType;
        BizMember.getInstance().loginAsync(loginSession,
                () -> onAccountInfoSuccess(sid, loginSession, callback),
                () -> onAccountInfoFailed(sid, new Exception("account info not available"), callback));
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

    /** Called when the page shows again; the app's guide pages update their tracking page. */
    public void updatePageName() {
    }

    /** Opens the One Tap sign-in over the guide (the appearance's One Tap fragment, if any). */
    public void gotoOneTapLoginFragment(String loginSense) {
        if (getActivity() instanceof AliUserLoginActivity
                && AliUserLogin.mAppreanceExtentions instanceof LoginApprearanceExtensionsForICBU) {
            ((AliUserLoginActivity) getActivity()).openCustomOneTapLoginFragment(
                    (LoginApprearanceExtensionsForICBU) AliUserLogin.mAppreanceExtentions, loginSense);
        }
    }

    /** Hooks around the account info asked for before a sign-in completes. */
    public void onBeforeRequestAccountInfo(String sid, TemporarySession session) {
    }

    public void onAccountInfoSuccess(String sid, LoginSession loginSession, AliUserLoginFragment.LoginResultCallback cb) {
        if (cb != null) {
            cb.onSuccess();
        }
    }

    public void onAccountInfoFailed(String sid, Exception e, AliUserLoginFragment.LoginResultCallback cb) {
        if (cb != null) {
            cb.onFail();
        }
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
