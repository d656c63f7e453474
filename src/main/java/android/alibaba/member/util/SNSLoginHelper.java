package android.alibaba.member.util;

import android.alibaba.member.view.PrivacyWidget;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ali.user.mobile.utils.NetworkUtil;
import com.galnetra.android.app.R;
import com.taobao.android.sns4android.SNSAuth;
import com.taobao.android.sns4android.SNSPlatform;

import unnamed.ToastHelper;

/**
 * The login pages' social sign-in buttons: a tap signs in through SNSAuth once the page's
 * agreements are accepted (the privacy widget asks when they are not), with the accepted agreement
 * ids. Microsoft's sign-in runs in its own page, so the host shows loading until it comes back.
 */
public class SNSLoginHelper {

    public interface MicrosoftLoginLoadingCallback {
        void showLoading();

        void dismissLoading();
    }

    private Context context;
    private Fragment fragment;
    private MicrosoftLoginLoadingCallback microsoftLoadingCallback;
    private boolean microsoftLoading;

    public SNSLoginHelper init(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
        return this;
    }

    public SNSLoginHelper setMicrosoftLoginLoadingCallback(MicrosoftLoginLoadingCallback callback) {
        this.microsoftLoadingCallback = callback;
        return this;
    }

    public void login(SNSPlatform platform, View view, PrivacyWidget privacyWidget) {
        if (fragment == null || platform == null) {
            return;
        }
        Runnable signIn = () -> signIn(platform, privacyWidget);
        if (privacyWidget == null) {
            signIn.run();
        } else {
            privacyWidget.runAfterAgreementAccepted(fragment.getActivity(), signIn);
        }
    }

    /** The same gate as login: the privacy widget shows its agreement pop-up when needed. */
    public void loginOrShowPrivacyPop(SNSPlatform platform, View view, PrivacyWidget privacyWidget) {
        login(platform, view, privacyWidget);
    }

    private void signIn(SNSPlatform platform, PrivacyWidget privacyWidget) {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        if (!NetworkUtil.isNetworkConnected()) {
            ToastHelper.show(context, R.string.aliuser_network_error);
            return;
        }
        if (SNSAuth.isMicroSoft(platform) && microsoftLoadingCallback != null) {
            microsoftLoading = true;
            microsoftLoadingCallback.showLoading();
        }
        SNSAuth.signIn(platform, fragment, true, privacyWidget == null ? null : privacyWidget.getAgreementIds());
    }

    /** Back on the page (the sign-in page closed): the Microsoft loading ends. */
    public void onResume() {
        dismissMicrosoftLoading();
    }

    public void onActivityResult() {
        dismissMicrosoftLoading();
    }

    public void handleActivityResult() {
        dismissMicrosoftLoading();
    }

    public void onDestroy() {
        dismissMicrosoftLoading();
        microsoftLoadingCallback = null;
        fragment = null;
        context = null;
    }

    private void dismissMicrosoftLoading() {
        if (microsoftLoading && microsoftLoadingCallback != null) {
            microsoftLoadingCallback.dismissLoading();
        }
        microsoftLoading = false;
    }
}
