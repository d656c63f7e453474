/*
 * Runs the login flow as one activity that swaps fragments inside a single content frame: a guide
 * fragment, a password/SMS login fragment or a one-tap fragment. The appearance extensions in
 * AliUserLogin.mAppreanceExtentions supply each fragment class. On create or on a new intent,
 * initParam parses the serialized LoginParam and takes the fragment manager. openFragmentByConfig
 * then either shows the guide at once, or hands a task to CoordinatorWrapper that reads the last
 * login type, refreshes the SNS order and sets goGuide before goGuide(intent) picks the fragment.
 * addFragmentWithIntent turns intent extras into fragment arguments and records
 * mCurrentFragmentTag, which back handling, state saving and result forwarding look up.
 */
package com.ali.user.mobile.icbu.login.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galnetra.android.app.R;
import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.base.helper.BroadCastHelper;
import com.ali.user.mobile.base.helper.LoginDataHelper;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.coordinator.CoordinatorWrapper;
import com.ali.user.mobile.icbu.base.ui.BaseFragmentMaterial;
import com.ali.user.mobile.icbu.base.ui.IcbuBaseActivity;
import com.ali.user.mobile.icbu.common.api.LoginApprearanceExtensionsForICBU;
import com.ali.user.mobile.log.TLogAdapter;
import com.ali.user.mobile.log.UserTrackAdapter;
import com.ali.user.mobile.login.model.AppLaunchInfo;
import com.ali.user.mobile.login.ui.OneTapLoginFragment;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.utils.SharedPreferencesUtil;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.taobao.android.sns4android.SNSPlatform;
import com.taobao.android.sns4android.SNSRpcServiceImpl;
import com.taobao.login4android.constants.LoginConstants;
import com.taobao.login4android.constants.LoginStatus;
import com.taobao.statistic.TBS;

import unnamed.LoginTracker;

public class AliUserLoginActivity extends IcbuBaseActivity {
    protected static final String TAG = "login.UserLoginActivity";
    /**
     * Starts as the guide tag. onRestoreInstanceState overwrites it with the saved
     * mCurrentFragmentTag, so an activity recreated while on the login fragment skips the guide.
     * If the key is missing it becomes null. returnToLoginHome sets it back to the guide tag.
     */
    private String mTargetFragmentLogin = "aliuser_guide";
    protected FragmentManager mFragmentManager;
    /**
     * Tag of the fragment most recently added by addFragmentWithIntent or setDefaultLoginFragment.
     * It is set right after the asynchronous commit, so it can name a fragment the manager has not
     * attached yet.
     */
    protected String mCurrentFragmentTag;
    /**
     * Stamped in initParam and passed to fragments as the "startTime" argument, but only when
     * mLoginParam is non-null.
     */
    protected long startTime;
    /**
     * Null when the "PARAM_LOGIN_PARAM" extra is absent or its JSON fails to parse; a failed parse
     * on a new intent keeps the earlier value.
     */
    protected LoginParam mLoginParam;
    /**
     * Read from the "login_type" preference inside the task, defaulting to an empty string, which
     * matches none of the known types and so leads to the guide.
     */
    protected String mLastLoginType;
    /**
     * Written inside the coordinator task and by the explicit-guide paths, then read by
     * goGuide(intent) to choose between the guide and the login fragment.
     */
    protected boolean goGuide;
    /**
     * Built in onCreate from the launch extras plus any saved tracker bundle; its state is saved
     * in onSaveInstanceState.
     */
    private LoginTracker businessTracker;

    /**
     * Local broadcast action sent from onDestroy through sendCancelBroadcast.
     */
    public final static String RESET_LOGIN_STATUS = "NOTIFY_LOGIN_STATUS_RESET";
    /**
     * Account restored from saved state; goGuide adds it to the intent only when the restored
     * target is not the guide.
     */
    private String mAccount;

    @Override
    public int getLayoutContent() {
        return R.layout.aliuser_activity_frame_content;
    }

    @Override
    public boolean isNavIconLeftBack() {
        return false;
    }

    @Override
    public void initViews() {
        super.initViews();
        try {
            // An exception here, such as a missing support action bar making getSupportActionBar
            // return null, is swallowed so view setup still reaches the fragment routing.
            getSupportActionBar().setTitle(R.string.aliuser_sign_in_title);
        } catch (Exception e){}
        // The first routing decision uses the launching intent; onNewIntent repeats it with the
        // new one.
        openFragmentByConfig(getIntent());
    }

    public void openFragmentByConfig(Intent intent) {

        // Only the presence of the extra matters, so even the empty string that returnToLoginHome
        // puts there forces the guide without the preference and server lookups. Its value later
        // becomes the "register_type" argument.
        if (intent.hasExtra("launchGuideFragment")) {
            goGuide = true;
            goGuide(intent);
        } else {
            // The fragment switch waits for onPostExecute so that it sees the goGuide value
            // computed in doInBackground after the preference read and the possible server call.
            CoordinatorWrapper coordinator = new CoordinatorWrapper();
            coordinator.execute(new AsyncTask() {

                @Override
                public void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                public Object doInBackground(Object... params) {
                    mLastLoginType = (String) SharedPreferencesUtil.getData(getApplicationContext(), "login_type", "");
                    String lastLoginFrom = intent.getStringExtra("loginFrom");
                    // Runs before the guide decision so LoginStatus.snsList is already refreshed
                    // when the guide fragment is built.
                    setOpenGuide(mLastLoginType, lastLoginFrom);
                    // A data provider that forces the guide overrides the last-login-type checks
                    // below.
                    if (DataProviderFactory.getDataProvider().forceGuide()) {
                        goGuide = true;
                    } else {
                        // The guide is shown unless the last login type matches manual, SMS, email
                        // captcha or email captcha login, or mobile captcha when isAccioCnApp is
                        // true. Example: last type equal to the SMS type gives goGuide false, so
                        // the login fragment opens; an empty last type gives true.
                        goGuide = !LoginConstants.LoginSuccessType.TBLoginTypeManualLogin.getType().equals(mLastLoginType);
                        if (goGuide) {
                            goGuide = !LoginConstants.LoginSuccessType.TBLoginTypeSMSLogin.getType().equals(mLastLoginType);
                            if (goGuide) {
                                goGuide = !LoginConstants.LoginSuccessType.LoginTypeEmailCaptcha.getType().equals(mLastLoginType);
                                if (goGuide) {
                                    goGuide = !LoginConstants.LoginSuccessType.LoginTypeEmailCaptchaLogin.getType().equals(mLastLoginType);
                                    if (goGuide) {
                                        // Mobile captcha only skips the guide in the CN app
                                        if (SourcingBase.getInstance().getRuntimeContext().isAccioCnApp()) {
                                            goGuide = !LoginConstants.LoginSuccessType.LoginTypeMobileCaptcha.getType().equals(mLastLoginType);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The result is ignored; onPostExecute reads the shared goGuide field instead.
                    return null;
                }

                @Override
                public void onPostExecute(Object o) {
                    // Uses the same intent the task captured, so extras added to it later still
                    // reach the fragment arguments.
                    goGuide(intent);
                }
            });
        }
    }

    /**
     * Prepares per-launch state: it sets the inherited isLoginObserver flag, skips page tracking,
     * stamps startTime, parses the login param and stores the fragment manager.
     */
    private void initParam(Intent intent) {
        isLoginObserver = true;
        UserTrackAdapter.skipPage(this);
        startTime = System.currentTimeMillis();
        if (intent != null) {
            // The change-bind launch returns early, before the login param is parsed and before
            // mFragmentManager is assigned. openChangeBindFragment does nothing in this class.
            if (intent.getBooleanExtra("launchChangeBindFragment", false)) {
                openChangeBindFragment(intent);
                return;
            }
            String loginParam = intent.getStringExtra("PARAM_LOGIN_PARAM");
            if (!TextUtils.isEmpty(loginParam)) {
                try {
                    // Parse failures are ignored on purpose, leaving mLoginParam as it was.
                    mLoginParam = JSON.parseObject(loginParam, LoginParam.class);
                } catch (Exception e) {
                }
            }
        }
        // Assigned even when the intent is null. Every fragment helper below depends on this
        // field.
        mFragmentManager = getSupportFragmentManager();
    }

    public void openChangeBindFragment(Intent intent) {
    }

    /**
     * True only while the target tag is the guide tag; a null restored tag makes it false.
     */
    private boolean shouldGoSnsGuideLoginFragment() {
        return TextUtils.equals(mTargetFragmentLogin, "aliuser_guide");
    }

    /**
     * Loads the SNS order from the server when allowed, otherwise from the local cache.
     */
    private void setOpenGuide(String mLastLoginType, String lastLoginFrom) {
        try {
            if (DataProviderFactory.getDataProvider().getAppInfoFromServer()) {
                if (LoginStatus.askServerForGuide) {
                    try {
                        RpcResponse<AppLaunchInfo> rpcResponse = SNSRpcServiceImpl.getInstance().getAppLaunchInfo(mLastLoginType, lastLoginFrom);
                        if (rpcResponse != null && rpcResponse.returnValue != null) {
                            AppLaunchInfo appLaunchInfo = rpcResponse.returnValue;
                            if (appLaunchInfo.snsAppOrderResult != null && appLaunchInfo.snsAppOrderResult.length > 0) {
                                LoginStatus.snsList = appLaunchInfo.snsAppOrderResult;
                                SharedPreferencesUtil.saveData(getApplicationContext(), "sns_list", JSON.toJSONString(LoginStatus.snsList));
                            } else {
                                readListFromSp(mLastLoginType, lastLoginFrom);
                            }
                            // Cleared after any non-null response, even one with an empty order,
                            // so later launches in the same process read the cache instead of
                            // calling the server again.
                            LoginStatus.askServerForGuide = false;
                        } else {
                            readListFromSp(mLastLoginType, lastLoginFrom);
                        }
                    } catch (Exception e) {
                        // RPC failures fall back to the cached order instead of leaving the list
                        // untouched.
                        readListFromSp(mLastLoginType, lastLoginFrom);
                    }
                } else {
                    readListFromSp(mLastLoginType, lastLoginFrom);
                }
            } else {
                readListFromSp(mLastLoginType, lastLoginFrom);
            }
        } catch (Throwable throwable) {
        }

    }

    /**
     * Accepts a cached order only with 1 to 6 entries. A cached list of 7 entries, for example, is
     * ignored and the current LoginStatus.snsList stays in place.
     */
    private void readListFromSp(String mLastLoginType, String lastLoginFrom) {
        String snsCache = (String) SharedPreferencesUtil.getData(getApplicationContext(), "sns_list", "");
        if (!TextUtils.isEmpty(snsCache)) {
            String[] snsList = JSON.parseObject(snsCache, String[].class);
            if (snsList != null && snsList.length >= 1 && snsList.length <= 6) {
                LoginStatus.snsList = snsList;
            }
        }
        // Example: last login type manual and loginFrom an SNS platform name means the caller came
        // from a different, SNS entry point, so LoginDataHelper.adjustSnsList is asked to adjust
        // the order for that platform.
        if (!SNSPlatform.isSNS(mLastLoginType) && !TextUtils.equals(mLastLoginType, lastLoginFrom) && SNSPlatform.isSNS(lastLoginFrom)) {
            LoginDataHelper.adjustSnsList(lastLoginFrom, true);
        }
    }

    /**
     * Decision order: no extensions shows nothing. No guide class, or the "launchLoginFragment"
     * extra, goes straight to the login fragment. Otherwise the guide appears only while the
     * target is the guide tag and goGuide is true.
     */
    public void goGuide(Intent intent) {
        LoginApprearanceExtensionsForICBU exts = (LoginApprearanceExtensionsForICBU) AliUserLogin.mAppreanceExtentions;
        if (exts == null) {
            return;
        }
        Class<? extends BaseGuideFragment> clazz = getCustomGuideFragment(exts);
        if (clazz != null) {
            if (intent != null && intent.getBooleanExtra("launchLoginFragment", false)) {
                goPwdOrSMSFragment(intent);
            } else {
                if (shouldGoSnsGuideLoginFragment()) {
                    if (goGuide) {
                        openCustomGuideFragment(intent, exts);
                    } else {
                        //打开默认登陆页面
                        goPwdOrSMSFragment(intent);
                    }
                } else {
                    // Here a restored target other than the guide opens login directly, carrying
                    // the account saved before recreation.
                    if (intent != null && !TextUtils.isEmpty(mAccount)) {
                        intent.putExtra("PARAM_ACCOUNT", mAccount);
                    }
                    goPwdOrSMSFragment(intent);
                }
            }
        } else {
            //打开默认登陆页面
            goPwdOrSMSFragment(intent);
        }
    }

    /**
     * Throws IllegalArgumentException when the extensions give no login fragment class.
     */
    public void goPwdOrSMSFragment(Intent intent) {
        LoginApprearanceExtensionsForICBU exts = (LoginApprearanceExtensionsForICBU) AliUserLogin.mAppreanceExtentions;
        Class<?> clazz = getCustomLoginFragment(exts);
        if (clazz != null) {
            openCustomLoginFragment(intent, exts);
        } else {
            throw new IllegalArgumentException("CustomLoginFragment can not be null");
        }
    }

    /**
     * Public hook that returns the extensions' guide fragment class; null means the guide is never
     * shown.
     */
    public Class<? extends BaseGuideFragment> getCustomGuideFragment(LoginApprearanceExtensionsForICBU exts) {
        return exts.getCustomGuideFragment();
    }

    /**
     * Public hook that returns the extensions' login fragment class; the callers below throw when
     * it is null.
     */
    public Class<? extends AliUserLoginFragment> getCustomLoginFragment(LoginApprearanceExtensionsForICBU exts) {
        return exts.getCustomLoginFragment();
    }

    /**
     * Stored under "param_target_fragment_login", which onRestoreInstanceState reads back into
     * mTargetFragmentLogin. The account is copied from the current intent only when it is
     * non-empty.
     */
    private void saveCurrentLoginFragmentInfo(Bundle outState) {
        try {
            outState.putString("param_target_fragment_login", mCurrentFragmentTag);
            Intent intent = getIntent();
            if (intent != null) {
                String account = intent.getStringExtra("PARAM_ACCOUNT");
                if (!TextUtils.isEmpty(account)) {
                    outState.putString("PARAM_ACCOUNT", account);
                }
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (businessTracker != null) {
            // Tracker state goes in its own nested bundle, which onCreate reads back under the
            // same key.
            outState.putBundle("accio_login_business_tracking", businessTracker.saveState());
        }
        super.onSaveInstanceState(outState);
        if (mLoginParam != null) {
            try {
                outState.putString("PARAM_LOGIN_PARAM", JSON.toJSONString(mLoginParam));
            } catch (Exception e) {
                TLogAdapter.e(TAG, "onSaveInstanceState error", e);
            }
        }
        saveCurrentLoginFragmentInfo(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Setting the class loader lets the restored bundle unmarshal values defined by this
            // module's classes.
            savedInstanceState.setClassLoader(AliUserLoginActivity.class.getClassLoader());
            String loginParam = savedInstanceState.getString("PARAM_LOGIN_PARAM");
            if (!TextUtils.isEmpty(loginParam)) {
                try {
                    mLoginParam = JSON.parseObject(loginParam, LoginParam.class);
                } catch (Exception e) {
                }
            }
            // Overwrites the target with the saved fragment tag, or null when nothing was saved,
            // which decides whether goGuide reopens the guide.
            mTargetFragmentLogin = savedInstanceState.getString("param_target_fragment_login");
            mAccount = savedInstanceState.getString("PARAM_ACCOUNT");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            LoginTracker businessTracker = this.businessTracker;
            if (businessTracker != null) {
                // Called on every gain of window focus; how repeated calls count is left to
                // LoginTracker.
                businessTracker.markPageExposed();
            }
        }
    }

    public LoginTracker getBusinessTracker() {
        return businessTracker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before initParam and super.onCreate, so the tracker exists before any other part
        // of creation runs.
        businessTracker = new LoginTracker(
                getIntent() == null ? null : getIntent().getExtras(),
                savedInstanceState == null ? null : savedInstanceState.getBundle("accio_login_business_tracking")
        );
        try {
            TLogAdapter.d(TAG, "onCreate");
            // Runs before super.onCreate so mFragmentManager and mLoginParam are set before the
            // base creation code runs. Failures are logged, not rethrown.
            initParam(getIntent());
        } catch (Throwable throwable) {
            TLogAdapter.e(TAG, "initParam", throwable);
        }

        super.onCreate(savedInstanceState);

        // Every back press goes through finishCurrentAndNotify, which lets the current fragment
        // consume it first.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                TBS.Page.buttonClicked("Button_back");
                finishCurrentAndNotify();
            }
        });

        // 在 API 35 及以上为内容区域设置背景色
        View content = findViewById(android.R.id.content);
        if (content != null && Build.VERSION.SDK_INT >= 35) {
            content.setBackgroundColor(getColor(R.color.accio_surface_1));
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The reset broadcast goes out before teardown. The whole block is guarded, so a
            // Throwable from super.onDestroy is swallowed.
            sendCancelBroadcast();
            mFragmentManager = null;
            mLoginParam = null;
            super.onDestroy();
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
        } catch (Throwable e) {
            // If the base onStart throws, the activity finishes instead of crashing.
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent repeats the full setup: the login param is re-parsed and the fragment is
        // chosen again, and the open helpers remove the old guide or login fragment.
        initParam(intent);
        openFragmentByConfig(intent);
    }

    @Override
    public void onPause() {
        try {
            UserTrackAdapter.pageDisAppear(this);
            super.onPause();
        } catch (Throwable ex) {
        }
    }

    /**
     * 设置导航栏上的'关闭'图标
     */
    @Override
    public void setNavigationCloseIcon() {
        super.setNavigationCloseIcon();
    }

    /**
     * 设置导航栏的'返回'图标
     */
    @Override
    public void setNavigationBackIcon() {
        super.setNavigationBackIcon();
    }

    /**
     * Back order: the current fragment's onBackPressed may consume the press, then a visible
     * change-bind fragment is removed, and otherwise a cancel broadcast is sent, the progress
     * dialog dismissed and the activity finished.
     */
    public void finishCurrentAndNotify() {
        if (mFragmentManager != null && !mFragmentManager.isDestroyed()) {
            Fragment fragment = mFragmentManager.findFragmentByTag(mCurrentFragmentTag);
            if (fragment instanceof BaseFragmentMaterial) {
                if (((BaseFragmentMaterial) fragment).onBackPressed()) {
                    return;
                }
            }
            fragment = mFragmentManager.findFragmentByTag("aliuser_change_bind");
            if (fragment != null && fragment.isVisible()) {
                mFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                return;
            }
        }
        BroadCastHelper.sendLocalBroadCast(new Intent("com.ali.user.sdk.login.CANCEL"));
        //是显示WaitingDailog  的，需要及时清除掉
        dismissProgressDialog();
        try {
            finish();
        } catch (Throwable e) {
        }
    }

    private void sendCancelBroadcast() {
        Intent intent = new Intent(RESET_LOGIN_STATUS);
        BroadCastHelper.sendLocalBroadCast(intent);
    }

    /**
     * One_Tap_Login
     */
    public void openCustomOneTapLoginFragment(LoginApprearanceExtensionsForICBU exts, String loginSense) {
        Intent intent = getIntent();
        if (intent != null && !TextUtils.isEmpty(loginSense)) {
            intent.putExtra("loginSense", loginSense);
        }
        try {
            OneTapLoginFragment f = (OneTapLoginFragment) exts.getCustomOneTapLoginFragment().newInstance();
            Fragment fragment = mFragmentManager.findFragmentByTag("aliuser_one_tap_login");
            if (fragment != null) {
                mFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            addFragmentWithIntent(intent, f, "aliuser_one_tap_login");
        } catch (Exception e) {
        }
    }

    /**
     * Clears the guide and login fragments, then adds a fresh guide instance. Any failure is
     * swallowed, leaving the frame empty.
     */
    public void openCustomGuideFragment(Intent intent, LoginApprearanceExtensionsForICBU exts) {
        try {
            hideAll();
            BaseFragmentMaterial f = (BaseFragmentMaterial) getCustomGuideFragment(exts).newInstance();
            Fragment fragment = mFragmentManager.findFragmentByTag("aliuser_guide");
            if (fragment != null) {
                mFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            addFragmentWithIntent(intent, f, "aliuser_guide");
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern for the login fragment: hideAll, instantiate the extensions' class and replace
     * any fragment tagged "aliuser_login".
     */
    public void openCustomLoginFragment(Intent intent, LoginApprearanceExtensionsForICBU exts) {
        try {
            hideAll();
            AliUserLoginFragment aliUserLoginFragment = (AliUserLoginFragment) getCustomLoginFragment(exts).newInstance();
            Fragment fragment = mFragmentManager.findFragmentByTag("aliuser_login");
            if (fragment != null) {
                mFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            addFragmentWithIntent(intent, aliUserLoginFragment, "aliuser_login");
        } catch (Exception e) {
        }
    }

    /**
     * Non-empty string extras are copied, and boolean extras only when present, so fragments can
     * tell "false" from "unset". The login param, register flag and startTime are added only when
     * mLoginParam is set. With a null intent the fragment gets no arguments.
     */
    private void addFragmentWithIntent(Intent intent, BaseFragmentMaterial aliUserLoginFragment, String fragmentTag) {
        if (intent != null) {
            Bundle bundle = new Bundle();
            String loginFrom = intent.getStringExtra("loginFrom");
            if (!TextUtils.isEmpty(loginFrom)) {
                bundle.putString("loginFrom", loginFrom);
            }
            String account = intent.getStringExtra("PARAM_ACCOUNT");
            if (!TextUtils.isEmpty(account)) {
                bundle.putString("PARAM_ACCOUNT", account);
            }
            String loginIdentifierType = intent.getStringExtra("loginIdentifierType");
            if (!TextUtils.isEmpty(loginIdentifierType)) {
                bundle.putString("loginIdentifierType", loginIdentifierType);
            }
            if (intent.hasExtra("loginAgreementAccepted")) {
                boolean loginAgreementAccepted = intent.getBooleanExtra("loginAgreementAccepted", false);
                bundle.putBoolean("loginAgreementAccepted", loginAgreementAccepted);
            }
            if (intent.hasExtra("autoSendVerificationCode")) {
                boolean autoSendVerificationCode = intent.getBooleanExtra("autoSendVerificationCode", false);
                bundle.putBoolean("autoSendVerificationCode", autoSendVerificationCode);
                // Removed after copying so the auto-send happens once; later fragments built from
                // the same activity intent will not send a code again.
                intent.removeExtra("autoSendVerificationCode");
            }
            if (mLoginParam != null) {
                try {
                    boolean flag = intent.getBooleanExtra("ut_from_register", false);
                    bundle.putBoolean("ut_from_register", flag);
                    bundle.putLong("startTime", startTime);
                    bundle.putString("PARAM_LOGIN_PARAM", JSON.toJSONString(mLoginParam));
                    aliUserLoginFragment.setArguments(bundle);
                } catch (Exception e) {
                }
            }
            if (intent.hasExtra("PARAM_SNS_TOKEN")) {
                bundle.putString("PARAM_SNS_TOKEN", intent.getStringExtra("PARAM_SNS_TOKEN"));
                bundle.putString("PARAM_SNS_CONFLICT_EMAIL", intent.getStringExtra("PARAM_SNS_CONFLICT_EMAIL"));
            }
            if (intent.hasExtra("PARAM_EMAIL_TOKEN")) {
                bundle.putString("PARAM_EMAIL_TOKEN", intent.getStringExtra("PARAM_EMAIL_TOKEN"));
            }
            if (intent.hasExtra("launchGuideFragment")) {
                // Example: returnToLoginHome's empty "launchGuideFragment" extra arrives here as
                // register_type "".
                bundle.putString("register_type", intent.getStringExtra("launchGuideFragment"));
            }
            aliUserLoginFragment.setArguments(bundle);
        }
        // The commit is asynchronous and allows state loss, so it can run after
        // onSaveInstanceState; callers needing the instance run executePendingTransactions first.
        mFragmentManager.beginTransaction().add(R.id.aliuser_content_frame, aliUserLoginFragment, fragmentTag).commitAllowingStateLoss();
        mCurrentFragmentTag = fragmentTag;
        return;
    }

    /**
     * Removes the guide, writes the account onto the activity intent so the new login fragment
     * receives it, then runs pending transactions so the lookup returns the new instance. Returns
     * null when no extensions are set.
     */
    public AliUserLoginFragment gotoLoginFragmentFromGuide(String account) {
        hideFragmentByTag("aliuser_guide");
        LoginApprearanceExtensionsForICBU extensionsForICBU = (LoginApprearanceExtensionsForICBU) AliUserLogin.mAppreanceExtentions;
        if (extensionsForICBU != null) {
            Intent intent = getIntent();
            if (!TextUtils.isEmpty(account)) {
                intent.putExtra("PARAM_ACCOUNT", account);
            }
            Class<?> clazz = getCustomLoginFragment(extensionsForICBU);
            if (clazz == null) {
                throw new IllegalArgumentException("CustomLoginFragment can not be null");
            }
            openCustomLoginFragment(intent, extensionsForICBU);
            mFragmentManager.executePendingTransactions();
            return (AliUserLoginFragment) mFragmentManager.findFragmentByTag("aliuser_login");
        }
        return null;
    }

    public AliUserLoginFragment gotoLoginFragmentFromGuide() {
        return gotoLoginFragmentFromGuide(null);
    }

    /**
     * Same as the single-argument overload, but also passes an email token, which
     * addFragmentWithIntent copies as "PARAM_EMAIL_TOKEN".
     */
    public AliUserLoginFragment gotoLoginFragmentFromGuide(String account, String emailToken) {
        hideFragmentByTag("aliuser_guide");
        LoginApprearanceExtensionsForICBU extensionsForICBU = (LoginApprearanceExtensionsForICBU) AliUserLogin.mAppreanceExtentions;
        if (extensionsForICBU != null) {
            Intent intent = getIntent();
            if (!TextUtils.isEmpty(account)) {
                intent.putExtra("PARAM_ACCOUNT", account);
            }
            if (!TextUtils.isEmpty(emailToken)) {
                intent.putExtra("PARAM_EMAIL_TOKEN", emailToken);
            }
            Class<?> clazz = getCustomLoginFragment(extensionsForICBU);
            if (clazz == null) {
                throw new IllegalArgumentException("CustomLoginFragment can not be null");
            }
            openCustomLoginFragment(intent, extensionsForICBU);
            mFragmentManager.executePendingTransactions();
            return (AliUserLoginFragment) mFragmentManager.findFragmentByTag("aliuser_login");
        }
        return null;
    }

    /**
     * The caller chooses which fragment to remove and which intent supplies the arguments; the
     * activity intent is left untouched.
     */
    public AliUserLoginFragment gotoLoginFragmentFromTag(String tag, Intent intent) {
        hideFragmentByTag(tag);
        LoginApprearanceExtensionsForICBU extensionsForICBU = (LoginApprearanceExtensionsForICBU) AliUserLogin.mAppreanceExtentions;
        if (extensionsForICBU != null) {
            Class<?> clazz = getCustomLoginFragment(extensionsForICBU);
            if (clazz == null) {
                throw new IllegalArgumentException("CustomLoginFragment can not be null");
            }
            openCustomLoginFragment(intent, extensionsForICBU);
            mFragmentManager.executePendingTransactions();
            return (AliUserLoginFragment) mFragmentManager.findFragmentByTag("aliuser_login");
        }
        return null;
    }

    /**
     * Removes the one-tap fragment and opens login with arguments from the activity's current
     * intent.
     */
    public AliUserLoginFragment gotoLoginFragmentFromOneTapLogin() {
        hideFragmentByTag("aliuser_one_tap_login");
        LoginApprearanceExtensionsForICBU extensionsForICBU = (LoginApprearanceExtensionsForICBU) AliUserLogin.mAppreanceExtentions;
        if (extensionsForICBU != null) {
            Class<?> clazz = getCustomLoginFragment(extensionsForICBU);
            if (clazz == null) {
                throw new IllegalArgumentException("CustomLoginFragment can not be null");
            }
            openCustomLoginFragment(getIntent(), extensionsForICBU);
            mFragmentManager.executePendingTransactions();
            return (AliUserLoginFragment) mFragmentManager.findFragmentByTag("aliuser_login");
        }
        return null;
    }

    /**
     * Does nothing for an empty tag or a tag with no fragment. Fragments are removed, not merely
     * hidden.
     */
    private void hideFragmentByTag(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            Fragment fragment = mFragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                mFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Removes only the guide and the fragment tagged AliUserLoginFragment.UserFragmentTAG; the
     * one-tap fragment stays.
     */
    public void hideAll() {
        hideFragmentByTag("aliuser_guide");
        hideFragmentByTag(AliUserLoginFragment.UserFragmentTAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fragment lookups depend on mFragmentManager, which initParam set and onDestroy clears.
        Fragment aliUserLoginFragment = mFragmentManager.findFragmentByTag("aliuser_login");
        Fragment onTapFragment = mFragmentManager.findFragmentByTag("aliuser_one_tap_login");
        Fragment guideFragment = mFragmentManager.findFragmentByTag("aliuser_guide");
        // A visible one-tap fragment always gets the result. Then either the visible login
        // fragment or, failing that, the visible guide gets it too.
        if (onTapFragment != null && onTapFragment.isVisible()) {
            onTapFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (aliUserLoginFragment != null && aliUserLoginFragment.isVisible()) {
            aliUserLoginFragment.onActivityResult(requestCode, resultCode, data);
        } else if (guideFragment != null && guideFragment.isVisible()) {
            guideFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds an intent whose flag makes initParam take the change-bind path.
     */
    public static Intent getCallingIntent(Context context, boolean launchChangeBindFragment) {
        Intent intent = new Intent(context, AliUserLoginActivity.class);
        intent.putExtra("launchChangeBindFragment", launchChangeBindFragment);
        return intent;
    }

    /**
     * A login param containing "_pop_" switches the target to UserTransparentLoginActivity; both
     * targets receive the same extras.
     */
    public static Intent getCallingIntent(Context context, String loginParam, boolean launchLoginFragment) {
        Intent intent = null;
        if (popLoginPage(loginParam)) {
            intent = new Intent(context, UserTransparentLoginActivity.class);
        } else {
            intent = new Intent(context, AliUserLoginActivity.class);
        }
        intent.putExtra("launchLoginFragment", launchLoginFragment);
        intent.putExtra("launchMobileLoginFragment", false);
        intent.putExtra("PARAM_LOGIN_PARAM", loginParam);
        return intent;
    }

    /**
     * Same target choice, but always asks for the login fragment in mobile mode.
     */
    public static Intent getSmsLoginCallingIntent(Context context, String loginParam) {
        Intent intent = null;
        if (popLoginPage(loginParam)) {
            intent = new Intent(context, UserTransparentLoginActivity.class);
        } else {
            intent = new Intent(context, AliUserLoginActivity.class);
        }
        intent.putExtra("launchLoginFragment", true);
        intent.putExtra("launchMobileLoginFragment", true);
        intent.putExtra("PARAM_LOGIN_PARAM", loginParam);
        return intent;
    }

    /**
     * Plain substring test on the raw JSON: a null or empty param gives false, and any param
     * containing "_pop_" anywhere gives true.
     */
    public static boolean popLoginPage(String loginParam) {
        if (TextUtils.isEmpty(loginParam)) {
            return false;
        }
        return loginParam.contains("_pop_");
    }

    /**
     * Does nothing once the activity is finishing or torn down, or when no guide class exists. The
     * fresh intent carries only the empty guide marker and the agreement flag, so account and
     * token extras are dropped.
     */
    public void returnToLoginHome() {
        if (mFragmentManager != null && !isFinishing()) {
            LoginApprearanceExtensionsForICBU exts = (LoginApprearanceExtensionsForICBU) AliUserLogin.mAppreanceExtentions;
            if (exts != null && getCustomGuideFragment(exts) != null) {
                Intent intent = new Intent();
                intent.putExtra("launchGuideFragment", "");

                final Intent extra = getIntent();
                if (extra != null && extra.hasExtra("loginAgreementAccepted")) {
                    intent.putExtra("loginAgreementAccepted", extra.getBooleanExtra("loginAgreementAccepted", false));
                }
                goGuide = true;
                mTargetFragmentLogin = "aliuser_guide";
                openCustomGuideFragment(intent, exts);
            }

        }
    }

    /**
     * Bypasses the extensions and adds a plain AliUserLoginFragment with no arguments, replacing
     * any fragment tagged "aliuser_login".
     */
    public void setDefaultLoginFragment() {
        AliUserLoginFragment aliUserLoginFragment = new AliUserLoginFragment();
        Fragment fragment = mFragmentManager.findFragmentByTag("aliuser_login");
        if (fragment != null) {
            mFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        mFragmentManager.beginTransaction().add(R.id.aliuser_content_frame, aliUserLoginFragment, "aliuser_login").commitAllowingStateLoss();
        mCurrentFragmentTag = "aliuser_login";
    }
}
