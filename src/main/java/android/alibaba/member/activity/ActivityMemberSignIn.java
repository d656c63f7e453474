/*
 * Runs the sign-in flow and routes the user onward once logged in. A static counter tracks live
 * instances across the process. processIntent either handles an already logged-in session at once
 * or hands the intent to the sign-in module, with its URI query parameters copied into extras, and
 * then registers a login broadcast receiver. Success, failure and cancel broadcasts all close the
 * screen, and only success sets RESULT_OK. onLoginSuccess picks one destination from the intent
 * extras in a fixed order before closing, and the counter is decremented at most once per
 * instance.
 */
package android.alibaba.member.activity;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.RegisterUserInfo;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.analytics.UTPageTrackInfo;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnetra.android.activities.BaseParentSecondaryActivity;
import com.galnetra.android.app.R;
import com.alibaba.android.intl.hybrid.interfaces.HybridInterface;
import com.alibaba.android.intl.hybrid.models.HybridRequest;
import com.taobao.login4android.broadcast.LoginAction;
import com.taobao.login4android.broadcast.LoginBroadcastHelper;

import java.util.concurrent.atomic.AtomicInteger;

@RouteScheme(scheme_host = {"signin", "signIn"})
public class ActivityMemberSignIn extends BaseParentSecondaryActivity {

    // Receives login outcome broadcasts; LoginAction.valueOf throws if the action string is not
    // one of its constant names, and actions other than the three listed return without closing
    // the screen.
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            LoginAction action = LoginAction.valueOf(intent.getAction());
            if (action == null) {
                return;
            }
            switch (action) {
                case NOTIFY_LOGIN_FAILED:
                case NOTIFY_LOGIN_CANCEL:
                    break;
                // Failure and cancel fall through to finishActivity with the default canceled
                // result, so a caller such as ActivityAutoMemberSignIn closes as well.
                case NOTIFY_LOGIN_SUCCESS:
                    setActivityResult();
                    break;
                default:
                    return;
            }
            finishActivity();
        }
    };

    private void setActivityResult() {
        setResult(Activity.RESULT_OK);
    }

    // Number of instances counted as alive; incremented in every onCreate and lowered by
    // decrementCreatedCount.
    public static AtomicInteger haveCreatedCount = new AtomicInteger(0);
    // Set once this instance has decremented haveCreatedCount, so finishActivity followed by
    // onDestroy lowers it only once.
    private boolean mDecrementCalled;


    @Override
    public void setNavigationBackIcon() {
        super.setNavigationBackIcon();
    }

    @Override
    public void setNavigationCloseIcon() {
        super.setNavigationCloseIcon();
    }

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    @Override
    public boolean enableApmLifecycleCallback() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getAndIncrement returns the count before this instance, e.g. a launch on top of a live
        // instance sees 1 and processes its intent at once, skipping action-bar hiding and the
        // restore check.
        int count = haveCreatedCount.getAndIncrement();
        if (count > 0) {
            processIntent();
            return;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // A restored first instance does not start sign-in again.
        if (savedInstanceState != null) {
            return;
        }

        processIntent();
    }


    @Override
    public void finishActivity() {
        decrementCreatedCount();
        finish();
    }

    @Override
    public void onDestroy() {
        decrementCreatedCount();
        // Exceptions from the base onDestroy or from unregistering the receiver are ignored.
        try {
            super.onDestroy();
            LoginBroadcastHelper.unregisterLoginReceiver(this, receiver);
        } catch (Exception e) {

        }
    }

    private synchronized void decrementCreatedCount() {
        // Keeps the shared count from dropping below zero.
        if (haveCreatedCount.get() <= 0) {
            return;
        }
        if (mDecrementCalled) {
            return;
        }
        mDecrementCalled = true;
        haveCreatedCount.decrementAndGet();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes processIntent and onLoginSuccess read the new intent instead of the one
        // that created the activity.
        setIntent(intent);
        processIntent();
    }

    private void processIntent() {

        if (BizMember.getInstance().isLoggedIn()) {
            onLoginSuccess(getIntent());
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                // URI query parameters are copied into extras, overwriting any extra of the same
                // name, e.g. a URI carrying x=1 gives the sign-in module an extra x with value
                // "1".
                if (intent.getData() != null) {
                    Uri uri = intent.getData();
                    for (String key : uri.getQueryParameterNames()) {
                        intent.putExtra(key, uri.getQueryParameter(key));
                    }
                }
            }
            MemberInterface.getInstance().startSignIn(intent);
        }
        // Registered on both branches; onDestroy unregisters it.
        LoginBroadcastHelper.registerLoginReceiver(this, receiver);
    }

    @Override
    public String getActivityNavTitle() {
        return "";
    }

    private RegisterUserInfo mRegisterUserInfo;

    @Override
    public PageTrackInfo getPageInfo() {
        if (null == mPageTrackInfo) {
            mPageTrackInfo = new UTPageTrackInfo("SignIn", "D01");
        }
        return mPageTrackInfo;
    }

    public void onLoginSuccess(Intent data) {
        // Destinations are tried in order: a target activity class, a target URL, a next URL from
        // mRegisterUserInfo, then a route scheme; only when none applies is RESULT_OK set, as with
        // the plain intent ActivityAutoMemberSignIn sends.
        if (data.hasExtra("_name_sign_in_target")) {
            Class cls = (Class) data.getSerializableExtra("_name_sign_in_target");
            // The target activity receives every original extra and the URI data, so it sees the
            // same parameters this screen was given.
            Intent intent = new Intent(this, cls);
            intent.putExtras(data);
            intent.setData(data.getData());
            startActivity(intent);
        } else if (data.hasExtra("_name_sign_in_target_url")) {
            String url = data.getStringExtra("_name_sign_in_target_url");
            String title = data.getStringExtra("_name_sign_in_target_label");
            // Page tracking fields are copied only when a page info extra was supplied; otherwise
            // the web view request carries just the URL and title.
            PageTrackInfo pageTrackInfo = (PageTrackInfo) data.getSerializableExtra("_name_sign_in_target_page");
            HybridRequest hybridRequest = new HybridRequest();
            hybridRequest.mUrl = url;
            hybridRequest.mTitle = title;
            if (pageTrackInfo != null) {
                hybridRequest.mPageTrackName = pageTrackInfo.getPageName();
                hybridRequest.mPageTrackId = pageTrackInfo.getPageTrackId();
                hybridRequest.mSpmId = pageTrackInfo.getSpmId();
                hybridRequest.mSpmRes = pageTrackInfo.getSpmRes();
            }
            HybridInterface.getInstance().navToCommonWebView(this, hybridRequest);
        } else if (null != mRegisterUserInfo && !TextUtils.isEmpty(mRegisterUserInfo.nextGoToUrl)) {
            PageTrackInfo trackInfo = getPageInfo();
            HybridRequest hybridRequest = new HybridRequest();
            hybridRequest.mUrl = mRegisterUserInfo.nextGoToUrl;
            hybridRequest.mTitle = "";
            if (trackInfo != null) {
                hybridRequest.mPageTrackName = trackInfo.getPageName();
                hybridRequest.mPageTrackId = trackInfo.getPageTrackId();
                hybridRequest.mSpmId = trackInfo.getSpmId();
                hybridRequest.mSpmRes = trackInfo.getSpmRes();
            }
            HybridInterface.getInstance().navToCommonWebView(this, hybridRequest);
        } else if (data.hasExtra("_name_sign_in_target_scheme")) {
            String scheme = data.getStringExtra("_name_sign_in_target_scheme");
            Bundle bundle = data.getBundleExtra("_name_sign_in_target_args");
            // An empty scheme skips navigation, but the screen still closes below.
            if (!TextUtils.isEmpty(scheme)) {
                RouteConfig.getInstance().getRouter().jumpPage(this, scheme, bundle);
            }
        } else {
            setResult(Activity.RESULT_OK);
        }
        // Closing goes through finishActivity so the instance counter is decremented, and then the
        // slide-down animation replaces the default transition.
        finishActivity();
        overridePendingTransition(R.anim.anim_window_slide_up_in, R.anim.anim_window_slide_down_out);
    }
}
