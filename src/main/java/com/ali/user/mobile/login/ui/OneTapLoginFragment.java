/*
 * Signs in with an account and password that SNSAuth2 hands to its sign-in-way listener, using a
 * UserLoginPresenter and reacting to that presenter's view callbacks. onCreate creates the
 * presenter and registers loginByAccountInfo as the listener, and onDestroy clears it, so the
 * listener is set only while the fragment exists. onError reports a failure to the presenter and
 * then decides whether to close the activity. showFindPasswordAlert shows an error dialog whose
 * buttons can open a reset-password page or close the activity. Closing goes through
 * finishActivity, which does nothing here because isCanFinish returns false unless a subclass
 * overrides it.
 */
package com.ali.user.mobile.login.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.ali.user.mobile.icbu.base.ui.IcbuBaseActivity;
import com.ali.user.mobile.icbu.login.presenter.BaseLoginPresenter;
import com.ali.user.mobile.icbu.login.presenter.TemporarySession;
import com.ali.user.mobile.icbu.login.presenter.UserLoginPresenter;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginFragment;
import com.ali.user.mobile.icbu.login.ui.BaseGuideFragment;
import com.ali.user.mobile.icbu.login.ui.GuideLoginView;
import com.ali.user.mobile.icbu.login.ui.UserLoginView;
import com.ali.user.mobile.log.UserTrackAdapter;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.taobao.android.sns4android.SNSAuth2;

public class OneTapLoginFragment extends BaseGuideFragment implements UserLoginView, GuideLoginView {
    public static String FragmentTAG = "aliuser_one_tap_login";
    /**
     * Null until onCreate runs, which is why each use checks it first.
     */
    protected UserLoginPresenter mUserLoginPresenter = null;

    public void setSnsToken(String tokenInfo, String tag) {
        //No Implement
    }

    public void gotoChangeBindFragment(Intent aliInfo) {
        //No Implement
    }

    @Override
    public boolean isBindMode() {
        return false;
    }

    @Override
    public boolean isActive() {
        // mAttachedActivity is inherited from BaseGuideFragment; the view counts as active only
        // while that activity exists and is not finishing.
        return (mAttachedActivity != null && !mAttachedActivity.isFinishing());
    }

    public boolean isNeedVerifyOpenAccount(RpcResponse loginReturnDataRpcResponse) {
        return false;
    }

    public void beforeLoginSuccess(TemporarySession temporarySession, AliUserLoginFragment.LoginResultCallback loginResultCallback) {
        // Reports success to the callback at once, so no extra step runs before the login
        // completes.
        loginResultCallback.onSuccess();
    }

    @Override
    public void setLoginAccountInfo(String account, String password) {
        //No Implement
    }

    @Override
    public void onSuccess(String tag, RpcResponse loginReturnDataRpcResponse) {
        super.onSuccess(tag, loginReturnDataRpcResponse);
    }

    @Override
    public void onPwdError() {
        //No Implement
    }

    @Override
    public void clearPasswordInput() {
        //No Implement
    }

    @Override
    public void showFindPasswordAlert(final LoginParam loginParam, RpcResponse<LoginReturnData> rpcResponse) {
        // No dialog is shown without a response, or once the fragment is detached and has no
        // context.
        if (rpcResponse == null) {
            return;
        }
        if(getContext() == null){
            return;
        }
        String message = getContext().getString(R.string.password_or_account_error);
        String title = "";

        String leftBtnStr = null;
        DialogInterface.OnClickListener leftBtnListener = null;
        // With an empty codeGroup no left button is set, so the dialog offers only the OK button.
        if(TextUtils.isEmpty(rpcResponse.codeGroup)){

        }else if(loginParam!=null && !TextUtils.isEmpty(loginParam.loginType)){
            // A reset-password button is added only for codeGroup pwdError, pwdCanOther or
            // noRecord, and only when loginType is not "alipay". For example, codeGroup "noRecord"
            // with any other non-empty loginType gets the extra button, while an empty loginType
            // gets none.
            if ((TextUtils.equals("pwdError", rpcResponse.codeGroup) || TextUtils.equals("pwdCanOther", rpcResponse.codeGroup) || TextUtils.equals("noRecord", rpcResponse.codeGroup))
                    && !TextUtils.equals("alipay", loginParam.loginType)) {
                leftBtnStr = getResources().getString(R.string.aliuser_alert_findpwd);
                leftBtnListener = (dialog, which) -> {
                    UserTrackAdapter.sendControlUT("Page_Login1", "Button-Alert-ResetPwd");
                    if (mUserLoginPresenter != null) {
                        // The presenter is given the account from the failed attempt's LoginParam,
                        // and it uses it to fetch a URL and open a web view.
                        mUserLoginPresenter.fetchUrlAndToWebView(mAttachedActivity, loginParam.loginAccount);
                    }
                    dismissAlertDialog();
                };
            }
        }
        String rightBtnStr = getResources().getString(R.string.aliuser_common_ok);
        // OK closes the dialog, runs the onPwdError hook, which is empty here, and then tries to
        // close the activity.
        DialogInterface.OnClickListener rightBtnListener =  (dialog, which) -> {
            dismissAlertDialog();
            onPwdError();
            finishActivity();
        };
        alert(title, message, leftBtnStr, leftBtnListener, rightBtnStr, rightBtnListener);
    }

    @Override
    public int getLayoutContent() {
        return R.layout.aliuser_fragment_one_tap_login;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter receives this fragment as its view, so its results come back through the
        // callbacks in this class.
        mUserLoginPresenter = new UserLoginPresenter(this, null);
        // Sign-in data supplied through SNSAuth2 is routed into loginByAccountInfo.
        SNSAuth2.setOnSignInWayListener(this::loginByAccountInfo);
    }

    @Override
    public void onDestroy() {
        // The listener is cleared before the fragment is torn down, so later sign-in events do not
        // reach a destroyed fragment.
        SNSAuth2.setOnSignInWayListener(null);
        super.onDestroy();
    }

    private void loginByAccountInfo(String account, String password) {
        if (mUserLoginPresenter != null) {
            // The credentials are passed to the presenter before login is started.
            mUserLoginPresenter.buildLoginParam(account, password, null);
            mUserLoginPresenter.login();
        }
    }

    @Override
    public void onError(RpcResponse error) {
        // The presenter hears about every failure first, even a null one.
        if(mUserLoginPresenter!=null){
            mUserLoginPresenter.onLoginFail(error);
        }
        // A null error closes the activity. A TOAST error, or one that needs open-account
        // verification (never, in this class), leaves it open. Any other error closes it.
        if(error == null){
            finishActivity();
            return;
        }
        if(isPwdLoginError(error)){
            return;
        }
        if(isNeedVerifyOpenAccount(error)){
            return;
        }
        finishActivity();
    }

    private boolean isPwdLoginError(RpcResponse error) {
        if(error == null){
            return false;
        }
        // Calling equals on the constant keeps a null actionType from throwing.
        if("TOAST".equals(error.actionType)){
            return true;
        }
        return false;
    }

    /**
     * 结束Activity
     */
    private void finishActivity() {
        Activity activity = getActivity();
        // All three checks must pass. isActivityAvaiable is inherited, and isCanFinish blocks
        // finishing in this class.
        if (activity != null && isCanFinish() && isActivityAvaiable()) {
            activity.finish();
        }
    }
    /**
     * Returns false, so finishActivity never finishes the activity unless a subclass overrides
     * this.
     */
    public boolean isCanFinish(){
        return false;
    }
    @Override
    public void alert(String title, String message, String leftButtonText, DialogInterface.OnClickListener leftListener, String rightButtonText, DialogInterface.OnClickListener rightListener) {
        super.alert(title, message, leftButtonText, leftListener, rightButtonText, rightListener);
    }

    @Override
    public void dismissAlertDialog() {
        super.dismissAlertDialog();
    }

    @Override
    public void toast(String toast, int length) {
        super.toast(toast, length);
    }

    @Override
    public void showLoading() {
        // Shows the progress indicator with an empty message.
        showProgress("");
    }

    @Override
    public void dismissLoading() {
        // Dismissing is skipped once the activity is gone or finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            dismissProgress();
        }
    }

    @Override
    public IcbuBaseActivity getBaseActivity() {
        return mAttachedActivity;
    }
}
