/*
 * Shows an invisible, transparent screen with a cancelable loading dialog and starts social
 * sign-in for the platform named in the launch extras. A presenter created in the constructor
 * performs the sign-in and receives every forwarded activity result. Two local-broadcast receivers
 * end the screen: a login-success broadcast sets RESULT_OK and finishes, and a cancel broadcast
 * just finishes. Cancelling the loading dialog also finishes. Both receivers are unregistered and
 * the presenter is released in onDestroy.
 */
package android.alibaba.member.activity;

import android.alibaba.member.contract.OneTapSignContract;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galnetra.android.app.R;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity;
import com.ali.user.mobile.log.TLogAdapter;
import com.taobao.android.sns4android.SNSPlatform;

import unnamed.SNSSingleSignPresenterImpl;

/**
 * sns登录空白页
 */
@RouteScheme(scheme_host = {"snsLoginBlankPage"})
public class SNSLoginBlankActivity extends AliUserLoginActivity {
    // Created in the constructor, so it exists before onCreate calls gotoSNSLogin.
    OneTapSignContract.SNSSingleSignPresenter signPresenter ;
    BroadcastReceiver loginReceiver;
    BroadcastReceiver cancelReceiver;
    // Stays null until gotoSNSLogin runs, and onActivityResult forwards nothing before then.
    SNSPlatform snsPlatform = null;

    public SNSLoginBlankActivity() {
        signPresenter = new SNSSingleSignPresenterImpl();
    }

    private void gotoSNSLogin() {

        // The launch intent must carry extras with a "platform" string. The same platform is used
        // for init, sign-in and later result forwarding.
        snsPlatform = SNSPlatform.getPlatform(getIntent().getExtras().getString("platform"));
        signPresenter.initSns(snsPlatform);
        signPresenter.signIn(snsPlatform, this);

        // 注册监听登录成功事件
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TLogAdapter.d("login.IcbuBaseActivity", "onReceive action=" + (intent == null ? "" : intent.getAction()));
                // Success returns RESULT_OK with no data to the caller.
                SNSLoginBlankActivity.this.setResult(Activity.RESULT_OK, null);
                finish();
            }
        };

        cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TLogAdapter.d("login.IcbuBaseActivity", "onReceive action=" + (intent == null ? "" : intent.getAction()));
                finish();
            }
        };
        // Both receivers are registered only after sign-in has been started, and they stay
        // registered until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, new IntentFilter("com.ali.user.sdk.login.SUCCESS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, new IntentFilter("com.ali.user.sdk.login.CANCEL"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses are intercepted and only dismiss the progress dialog instead of running the
        // default back handling.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                mActivityHelper.dismissProgressDialog();
            }
        });
        initActivityTransparent();
        // Cancelling the progress dialog ends the screen without setting a result.
        mActivityHelper.showProgress(getString(R.string.str_loading), true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        gotoSNSLogin();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    private void hideSupportActionbar(){
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            actionBar.hide();
        }
    }

    private void initActivityTransparent(){
        setTheme(R.style.TransparentTheme);
        setContentView(R.layout.layout_sns_login_blank_transparent);
        hideSupportActionbar();
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Assigns the window flags rather than adding to them, so FLAG_KEEP_SCREEN_ON ends up as
        // the only flag set.
        attributes.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The window and its decor view both get alpha 0, so nothing of this screen is visible
        // while sign-in runs.
        attributes.alpha = 0.0f;
        window.setAttributes(attributes);
        getWindow().getDecorView().setAlpha(0.0f);
    }

    @Override
    public void initViews() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on only once a platform has been chosen, so the presenter always
        // receives the same platform it signed in with.
        if (snsPlatform != null) {
            signPresenter.onActivityResult(snsPlatform, requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 销毁登录成功广播
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
        signPresenter.onDestroy();
    }
}
