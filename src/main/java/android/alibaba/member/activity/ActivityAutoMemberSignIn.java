/*
 * Confirms a QR-code sign-in request for the signed-in account. initRuntimeEnv reads the code from
 * the "codeKey" extra or from the URI query parameter, and closes the screen if none is found.
 * initBodyControl then either binds the current account or first launches ActivityMemberSignIn for
 * a result. Binding shows the account name in bold and notifies the server of the scan, which sets
 * mIsNotified on success. The confirm and cancel buttons and the back key send the matching
 * request for the same code, and mIsNotified decides whether confirming first re-sends the
 * notification and whether cancelling reaches the server.
 */
package android.alibaba.member.activity;

import android.alibaba.member.MemberManager;
import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.alibaba.member.sdk.pojo.AutoSignInResult;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.nirvana.core.async.Task;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.galnetra.android.activities.BaseParentSecondaryActivity;
import com.galnetra.android.app.R;
import com.galnetra.android.dialog.AccioConfirmDialog;

import unnamed.ExecutorRegistry;
import unnamed.TextSpanUtils;

@RouteScheme(scheme_host = {"autoSignIn"})
public class ActivityAutoMemberSignIn extends BaseParentSecondaryActivity implements View.OnClickListener {
    // Sign-in code taken from the launching intent; every server call in this screen passes it,
    // and an empty value closes the screen.
    private String mAutoSignInCode;
    
    // Handle for the latest notify request, kept so that a second notify is skipped while one is
    // still running.
    private Task mNotifyAutoSignInTask;

    // True once the server accepted the scan notification; it is reset to false at the start of
    // each notify attempt, so a failed retry leaves it false.
    private boolean mIsNotified = false;

    private PageTrackInfo mPageTrackInfo;
    private TextView mHintText;

    @Override
    public String getActivityNavTitle() {
        return getString(R.string.sign_in_title);
    }

    @Override
    public PageTrackInfo getPageInfo() {
        if (null == mPageTrackInfo) {
            mPageTrackInfo = new PageTrackInfo("QRCode_Signin");
        }
        return mPageTrackInfo;
    }

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    @Override
    public int getLayoutContent() {
        return R.layout.activity_auto_member_sign_in;
    }

    @Override
    public void initBodyControl() {
        super.initBodyControl();
        // An empty code means there is nothing to confirm, so the buttons are left unwired and no
        // sign-in or notify request starts.
        if (TextUtils.isEmpty(mAutoSignInCode)) {
            return;
        }
        mHintText = (TextView)findViewById(R.id.auto_sign_in_text);
        findViewById(R.id.auto_sign_in_confirm).setOnClickListener(this);
        findViewById(R.id.auto_sign_in_cancel).setOnClickListener(this);
        // An account with a session id counts as logged in; otherwise the user signs in first and
        // onActivityResult resumes with bindAccount.
        if (null != BizMember.getInstance().getAccountInfoWithSid()) {
            bindAccount();
        } else {
            onLogin();
        }
    }

    public void bindAccount() {
        // Accounts that are not the main account get a non-cancelable dialog whose only button
        // closes the screen, and no request is sent for the code.
        if (!MemberManager.isMainAccount()) {
            AccioConfirmDialog dialog = new AccioConfirmDialog(this);
            dialog.setContent("you account do not have this feature");
            dialog.setPositiveText(getString(R.string.common_ok));
            dialog.setNegativeText("");
            dialog.setCancelable(false);
            dialog.setOnDialogClickListener(new AccioConfirmDialog.OnDialogClickListener() {
                @Override
                public void onDialogClick(int button) {
                    finishActivity();
                }

            });
            dialog.show();
            return;
        }

        String accountName = null;
        AccountInfo info = BizMember.getInstance().getAccountInfoWithSid();
        if(null != info) {
            accountName = info.loginId;
        }
        // Without a login id no hint is shown and the server is not notified, so the first confirm
        // tap triggers the notify instead.
        if (TextUtils.isEmpty(accountName)) {
            return;
        }
        StringBuilder hintText = new StringBuilder();
        hintText.append(getString(R.string.scan_you_will_use_tip));
        // start and end bracket the name with its surrounding spaces, e.g. a 10-character tip and
        // loginId "bob" give start 10 and end 15, and that range is made bold.
        int start = hintText.length();
        hintText.append(" ");
        hintText.append(accountName);
        hintText.append(" ");
        int end = hintText.length();
        hintText.append(getString(R.string.scan_confirm_auth_tip));
        TextSpanUtils.appendStyleSpan(mHintText, hintText.toString(), Typeface.BOLD, start, end);
        // Notifying as soon as the account is shown lets a later confirm or cancel act on the code
        // directly.
        onNotifyAutoSignInCode();
    }

    @Override
    public void initRuntimeEnv() {
        super.initRuntimeEnv();
        // 监听返回键逻辑
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onCancelAutoSignInCode();
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
        
        try {
            // The explicit extra takes priority over the URI parameter; any exception while
            // reading is swallowed and treated as a missing code.
            if (getIntent().hasExtra("codeKey")) {
            	mAutoSignInCode = getIntent().getStringExtra("codeKey");
            } else {
                Uri uri = getIntent().getData();
                if (null != uri) {
                    mAutoSignInCode =  uri.getQueryParameter("codeKey");
                }
            }
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(mAutoSignInCode)) {
            finishActivity();
        }
    }

    public void onLogin() {
        // Request code 701 is matched in onActivityResult below.
        startActivityForResult(new Intent(ActivityAutoMemberSignIn.this, ActivityMemberSignIn.class), 701);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 701) {
            // Any result other than RESULT_OK, including the user backing out of sign-in, closes
            // this screen too.
            if (resultCode == RESULT_OK) {
                bindAccount();
            } else {
                finishActivity();
            }
        }
    }

    public void onNotifyAutoSignInCode() {
        // When offline only a toast is shown, and mIsNotified keeps its previous value.
        if (!isNetworkConnected()) {
            showToastMessage(R.string.info_sub_his_detail_network_unav, 0);
            return;
        }
        
        if (null != mNotifyAutoSignInTask && mNotifyAutoSignInTask.isRunning()) {
            return;
        }

        showDialogLoading();
        mIsNotified = false;
        // The request runs on the network queue; a null or unsuccessful result goes to
        // onAutoLoginFailed, and the loading dialog is dismissed on completion either way.
        mNotifyAutoSignInTask =  TaskFactory.forFragmentActivityJob(this, () -> BizMember.getInstance().autoSignInByScanQrCode(mAutoSignInCode))
                .success(result -> {
                    if (null != result && result.isAutoSignInSuccess()) {
                        mIsNotified = true;
                    } else {
                        onAutoLoginFailed(result);
                    }
                })
                .complete(this::dismissDialogLoading)
                .fire(ExecutorRegistry.getNetworkQueue());
    }
    
    public void onAutoLoginFailed(AutoSignInResult result) {
        if (null == result) {
            showToastMessage(R.string.messenger_businesscard_tips_unknow, 0);
            return;
        }
        
        // Error code 600 is the only code given its own expired-code message; null and every other
        // code share the generic message.
        if (600 == result.errorCode) {
            showToastMessage(R.string.scan_qr_code_expired, 0);
            return;
        }
        
        showToastMessage(R.string.messenger_businesscard_tips_unknow, 0);
        return;
    }
    
    public void onConfirmAutoSignInCode() {
        // Before a notify has succeeded, a confirm tap only retries the notification, so the user
        // must tap again once it succeeds.
        if (!mIsNotified) {
            onNotifyAutoSignInCode();
            return;
        }

        if (!isNetworkConnected()) {
            showToastMessage(R.string.info_sub_his_detail_network_unav, 0);
            return;
        }

        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo().getPageName(), "SignIn_Confirm", null);
        showDialogLoading();
        // onAutoLoginResult closes the screen only on success, so after a failure the user stays
        // here and can retry.
        TaskFactory.forFragmentActivityJob(this, () -> BizMember.getInstance().confirmAutoSignInQrCode(mAutoSignInCode))
                .success(this::onAutoLoginResult)
                .complete(this::dismissDialogLoading)
                .fire(ExecutorRegistry.getNetworkQueue());
    }

    public void onCancelAutoSignInCode() {
        // A cancel request is sent only after a successful notify; otherwise nothing goes to the
        // server.
        if (mIsNotified) {
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo().getPageName(), "SignIn_Cancel", null);
            showDialogLoading();
            TaskFactory.forFragmentActivityJob(this, () -> BizMember.getInstance().cancelAutoSignInQrCode(mAutoSignInCode))
                    .success(result -> {
                        finishActivity();
                    })
                    .complete(this::dismissDialogLoading)
                    .fire(ExecutorRegistry.getNetworkQueue());
        }
        // The screen is closed here whether or not a cancel request was sent, without waiting for
        // its result.
        finishActivity();
    }

    public void onAutoLoginResult(AutoSignInResult result) {
        if (null != result && result.isAutoSignInSuccess()) {
            showToastMessage(R.string.scan_sign_in_success, 0);
            finishActivity();
            return;
        }
        
        onAutoLoginFailed(result);
        return;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.auto_sign_in_confirm) {
            onConfirmAutoSignInCode();
        } else if (id == R.id.auto_sign_in_cancel) {
            onCancelAutoSignInCode();
        }
    }
}
